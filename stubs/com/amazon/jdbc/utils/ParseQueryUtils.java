// Stand-in for the host framework's SQL text helpers: splits multi-statement text and strips comments.
package com.amazon.jdbc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lexical helpers that know PostgreSQL quotes ('...', E'...', "..."), dollar quotes ($tag$...$tag$) and
 * comments (-- to end of line, nestable block comments).
 */
public final class ParseQueryUtils
{
    private ParseQueryUtils()
    {
    }

    /**
     * Splits the text on semicolons outside quotes and comments; pieces are trimmed.
     *
     * @param skipEmpty drop pieces holding only blanks and comments; when nothing is left the
     *                  result is a one-element list holding the whole text.
     * @throws ParsingException on an unterminated quote, dollar quote or block comment.
     */
    public static List<String> splitQueries(String sql, boolean skipEmpty) throws ParsingException
    {
        List<String> pieces = new ArrayList<String>();
        int start = 0;
        int i = 0;
        while (i < sql.length())
        {
            if (';' == sql.charAt(i))
            {
                addPiece(pieces, sql.substring(start, i), skipEmpty);
                start = ++i;
                continue;
            }
            int end = skipToken(sql, i);
            if (end < 0)
            {
                throw new ParsingException("Unterminated quote, dollar quote or comment at position " + i);
            }
            i = Math.max(end, i + 1);
        }
        addPiece(pieces, sql.substring(start), skipEmpty);
        if (pieces.isEmpty())
        {
            pieces.add(sql);
        }
        return pieces;
    }

    /**
     * @return the text without comments outside quotes (a block comment becomes one space), trimmed.
     */
    public static String parseCommentsOnSingleQuery(String sql)
    {
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length())
        {
            int end = skipToken(sql, i);
            end = (end < 0) ? sql.length() : end;
            if (end == i)
            {
                out.append(sql.charAt(i++));
                continue;
            }
            if (sql.startsWith("/*", i))
            {
                out.append(' ');
            }
            else if (!sql.startsWith("--", i))
            {
                out.append(sql, i, end);
            }
            i = end;
        }
        return out.toString().trim();
    }

    private static void addPiece(List<String> pieces, String piece, boolean skipEmpty)
    {
        String trimmed = piece.trim();
        if (!skipEmpty || !parseCommentsOnSingleQuery(trimmed).isEmpty())
        {
            pieces.add(trimmed);
        }
    }

    /**
     * @return the index just past the quote or comment starting at i, i when none starts there, or -1
     *         when it is unterminated.
     */
    private static int skipToken(String s, int i)
    {
        char c = s.charAt(i);
        if ('\'' == c || '"' == c)
        {
            // E'...' strings take backslash escapes.
            boolean escapes = '\'' == c && 0 < i && 'E' == Character.toUpperCase(s.charAt(i - 1))
                && (1 == i || !isIdentifierChar(s.charAt(i - 2)));
            int j = i + 1;
            while (j < s.length() && c != s.charAt(j))
            {
                j += (escapes && '\\' == s.charAt(j)) ? 2 : 1;
            }
            return (j < s.length()) ? j + 1 : -1;
        }
        if (s.startsWith("--", i))
        {
            int end = s.indexOf('\n', i);
            return (end < 0) ? s.length() : end;
        }
        if (s.startsWith("/*", i))
        {
            int depth = 0;
            for (int j = i; j < s.length(); ++j)
            {
                if (s.startsWith("/*", j))
                {
                    ++depth;
                    ++j;
                }
                else if (s.startsWith("*/", j))
                {
                    if (0 == --depth)
                    {
                        return j + 2;
                    }
                    ++j;
                }
            }
            return -1;
        }
        if ('$' == c && (0 == i || !isIdentifierChar(s.charAt(i - 1))))
        {
            // $tag$ where the tag is empty or an identifier not starting with a digit ($1 is a parameter).
            int j = i + 1;
            while (j < s.length() && (Character.isLetter(s.charAt(j)) || '_' == s.charAt(j)
                || (j > i + 1 && Character.isDigit(s.charAt(j)))))
            {
                ++j;
            }
            if (j < s.length() && '$' == s.charAt(j))
            {
                String tag = s.substring(i, j + 1);
                int end = s.indexOf(tag, j + 1);
                return (end < 0) ? -1 : end + tag.length();
            }
        }
        return i;
    }

    private static boolean isIdentifierChar(char c)
    {
        return Character.isLetterOrDigit(c) || '_' == c || '$' == c;
    }
}
