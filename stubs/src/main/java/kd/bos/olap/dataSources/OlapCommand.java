// Stand-in for the Kingdee Cosmic platform's OlapCommand: runs a select on the connected in-memory cube.
package kd.bos.olap.dataSources;

import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {

    private final OlapConnection connection;
    private final SelectCommandInfo commandInfo;

    public OlapCommand(OlapConnection connection, SelectCommandInfo commandInfo) {
        this.connection = connection;
        this.commandInfo = commandInfo;
    }

    public OlapDataReader executeReader(StringMetadataBuilder metadataBuilder) {
        return new OlapDataReader(connection.getCube().select(commandInfo, metadataBuilder));
    }
}
