// Stand-in for the host framework's exception kinds: only the default kind is used here.
package com.amazon.support.exceptions;

/**
 * The kind of exception a message source builds.
 */
public enum ExceptionType
{
    DEFAULT
}
