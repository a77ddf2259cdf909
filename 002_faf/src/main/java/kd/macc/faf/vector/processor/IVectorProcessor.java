/*
 * Contract for a vector processor: create a schema, sync data in batches, delete by id, and answer
 * the vector service's state and search callbacks.
 */
package kd.macc.faf.vector.processor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.faf.vector.dto.CreateSchemaResult;

public interface IVectorProcessor {

    CreateSchemaResult createSchema(DynamicObject agentParamDy);

    boolean synData(DynamicObject[] dataDys, Map<String, Object> synParam);

    void deleteData(String schemaNumber,List<Object> dataIds);

    void dataStateCallback(String data);

    String searchCallback(String data);
}
