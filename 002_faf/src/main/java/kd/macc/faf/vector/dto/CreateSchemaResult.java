/*
 * Holds the repository id and schema number produced when a vector schema is created, as a plain
 * mutable bean.
 */
package kd.macc.faf.vector.dto;

public class CreateSchemaResult {
    private long repoId;
    private String schemaNumber;

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId(long repoId) {
        this.repoId = repoId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }
}
