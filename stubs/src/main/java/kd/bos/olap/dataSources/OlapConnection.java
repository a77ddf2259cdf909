// Stand-in for the Kingdee Cosmic platform's OlapConnection: a connection to one cube of the in-memory OLAP server.
package kd.bos.olap.dataSources;

public class OlapConnection {

    private final String connectionString;
    private String userName;
    private String password;
    private MemoryCube cube;

    /** The connection string is "catalog=NAME[;key=value...]" or just the catalog name. */
    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getCatalog() {
        if (connectionString == null) {
            return null;
        }
        for (String part : connectionString.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && "catalog".equalsIgnoreCase(kv[0].trim())) {
                return kv[1].trim();
            }
        }
        return connectionString.contains("=") ? null : connectionString.trim();
    }

    public void Open() {
        String catalog = getCatalog();
        MemoryCube found = catalog == null ? null : OlapCubeStore.getCube(catalog);
        if (found == null) {
            throw new IllegalStateException("OLAP catalog not found: " + connectionString);
        }
        this.cube = found;
    }

    public void Close() {
        this.cube = null;
    }

    MemoryCube getCube() {
        if (cube == null) {
            throw new IllegalStateException("OLAP connection is not open: " + connectionString);
        }
        return cube;
    }
}
