/*
 * Statement kinds fixed at XSQLBuilder construction; toSQL produces SQL only for INSERT, UPDATE
 * and DELETE.
 */
package kd.macc.faf.algox;

public enum XSQLBuilderType {
    INSERT, UPDATE, DELETE, SELECT
}
