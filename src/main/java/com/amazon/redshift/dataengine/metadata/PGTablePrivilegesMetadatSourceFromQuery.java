package com.amazon.redshift.dataengine.metadata;

import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.dataengine.PGResultSet;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * getTablePrivileges rows: the TABLE_PRIVILEGES query gives each table's catalog, schema, name, owner and
 * ACL text; this source gives one row per privilege of each ACL entry, by table and then privilege.
 */
public class PGTablePrivilegesMetadatSourceFromQuery extends PGLocalMetadataSource
{
    private static final String[] NAMES =
        { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };

    /** The ACL letters, and at the same index the privilege each stands for. */
    private static final String CODES = "rawdDxtm";
    private static final String[] PRIVILEGES =
        { "SELECT", "INSERT", "UPDATE", "DELETE", "TRUNCATE", "REFERENCES", "TRIGGER", "MAINTAIN" };

    /** The privileges the owner holds on a table without an ACL. */
    private static final String OWNER_DEFAULT = "arwdDxt";

    /**
     * @param context The context the TABLE_PRIVILEGES query ran on.
     * @param index The operation of the query in the context.
     * @param log The logger.
     * @throws ErrorException When the query failed.
     */
    public PGTablePrivilegesMetadatSourceFromQuery(PGMessagingContext context, int index, ILogger log)
        throws ErrorException
    {
        super(NAMES, new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR });
        LogUtilities.logFunctionEntrance(log, context, index);
        PGResultSet result = new PGResultSet(context, index, log);
        try
        {
            while (result.moveToNextRow())
            {
                String[] table = { readText(result, 0), readText(result, 1), readText(result, 2) };
                String owner = readText(result, 3);
                String acl = readText(result, 4);
                List<Object[]> rows = new ArrayList<Object[]>();
                if (null == acl)
                {
                    addRows(rows, table, owner, owner, OWNER_DEFAULT, true);
                }
                else
                {
                    for (String item : splitArray(acl))
                    {
                        // grantee=privileges/grantor, where a role name may be double-quoted.
                        int equals = endOfGrantee(item);
                        int slash = item.indexOf('/', equals);
                        String grantee = unquote(item.substring(0, equals));
                        addRows(rows, table, unquote(item.substring(slash + 1)), grantee.isEmpty() ? "PUBLIC" : grantee,
                            item.substring(equals + 1, slash), grantee.equals(owner));
                    }
                }
                rows.sort(Comparator.comparing((Object[] row) -> (String) row[5]));
                m_rows.addAll(rows);
            }
        }
        finally
        {
            result.close();
        }
    }

    /**
     * Adds a row per privilege letter; a letter followed by '*' is grantable, as is every privilege when
     * ownerGrants is set.
     */
    private static void addRows(List<Object[]> rows, String[] table, String grantor, String grantee,
        String letters, boolean ownerGrants)
    {
        for (int i = 0; i < letters.length(); ++i)
        {
            int code = CODES.indexOf(letters.charAt(i));
            boolean grantable = ownerGrants || (i + 1 < letters.length() && '*' == letters.charAt(i + 1));
            if (0 <= code)
            {
                rows.add(new Object[] { table[0], table[1], table[2], grantor, grantee, PRIVILEGES[code],
                    grantable ? "YES" : "NO" });
            }
        }
    }

    /** @return The position of the first '=' of an ACL entry outside double quotes. */
    private static int endOfGrantee(String item)
    {
        boolean quoted = false;
        int i = 0;
        for (; i < item.length() && (quoted || '=' != item.charAt(i)); ++i)
        {
            quoted ^= ('"' == item.charAt(i));
        }
        return i;
    }

    /** @return The role name, without its double quotes and with doubled quotes made single. */
    private static String unquote(String role)
    {
        if (role.length() > 1 && role.startsWith("\"") && role.endsWith("\""))
        {
            return role.substring(1, role.length() - 1).replace("\"\"", "\"");
        }
        return role;
    }

    /** @return The elements of an array's text form such as {a,"b c"}, with array quoting removed. */
    private static List<String> splitArray(String array)
    {
        List<String> items = new ArrayList<String>();
        StringBuilder item = new StringBuilder();
        boolean quoted = false;
        for (int i = 1; i < array.length() - 1; ++i)
        {
            char c = array.charAt(i);
            if ('\\' == c && i + 1 < array.length() - 1)
            {
                item.append(array.charAt(++i));
            }
            else if ('"' == c)
            {
                quoted = !quoted;
            }
            else if (',' == c && !quoted)
            {
                items.add(item.toString());
                item.setLength(0);
            }
            else
            {
                item.append(c);
            }
        }
        if (array.length() > 2)
        {
            items.add(item.toString());
        }
        return items;
    }
}
