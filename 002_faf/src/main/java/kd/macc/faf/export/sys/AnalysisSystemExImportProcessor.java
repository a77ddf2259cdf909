package kd.macc.faf.export.sys;

import java.util.List;

import kd.macc.faf.export.DynamicExImport;
import kd.macc.faf.export.DynamicExImportProcessor;
import kd.macc.faf.export.port.DynamicExDatasource;
import kd.macc.faf.export.port.DynamicExDimension;
import kd.macc.faf.export.port.DynamicExMappingShip;
import kd.macc.faf.export.port.DynamicExMeasure;
import kd.macc.faf.export.port.DynamicExModel;
import kd.macc.faf.export.port.DynamicExSchema;
import kd.macc.faf.export.port.DynamicExSystem;
import kd.macc.faf.export.port.DynamicExmappingBCMdimension;
import kd.macc.faf.export.port.DynamicExmappingBCMmeasure;
import kd.macc.faf.export.port.DynamicExmappingEPMdimension;
import kd.macc.faf.export.port.DynamicExmappingEPMmeasure;

/**
 * 分析体系导出导入：体系下各对象按依赖顺序排列（被引用的在前），导出时逐行写出，导入时逐行解析并依次保存
 */
public abstract class AnalysisSystemExImportProcessor extends DynamicExImportProcessor {

	public AnalysisSystemExImportProcessor(Object pkvalue) {
		super(pkvalue);
	}

	@Override
	protected void setExImportList(List<DynamicExImport> exImports) {
		exImports.add(new DynamicExSystem(dynMaps, pkvalue));
		exImports.add(new DynamicExDatasource(dynMaps, pkvalue));
		exImports.add(new DynamicExDimension(dynMaps, pkvalue));
		exImports.add(new DynamicExMeasure(dynMaps, pkvalue));
		exImports.add(new DynamicExMappingShip(dynMaps, pkvalue));
		exImports.add(new DynamicExModel(dynMaps, pkvalue));
		exImports.add(new DynamicExSchema(dynMaps, pkvalue));
		exImports.add(new DynamicExmappingBCMdimension(dynMaps, pkvalue));
		exImports.add(new DynamicExmappingBCMmeasure(dynMaps, pkvalue));
		exImports.add(new DynamicExmappingEPMdimension(dynMaps, pkvalue));
		exImports.add(new DynamicExmappingEPMmeasure(dynMaps, pkvalue));
	}
}
