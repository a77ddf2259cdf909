/*
 * Limits the index picker on the role and index library form, so an index already chosen in one
 * entry row cannot be picked again in another.
 */
package kd.macc.faf.analysis.form;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

/** 
 * @desc: 代理经营分析 - 角色与指标库 - 创建与编辑表单插件
 */
public class RoleIndexLibFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
	
	//指标分录标识
	private static final String ENTRY_AGENTINDEX = "indexentry";
	//指标字段标识
	private static final String FIELD_AGENTINDEX = "agentindex";
	/**
	 * The listener is bound only to the index field, which is why beforeF7Select checks just that
	 * key.
	 */
	@Override
	public void registerListener(EventObject evt) {
		BasedataEdit agentIndex = (BasedataEdit)this.getControl(FIELD_AGENTINDEX);
		agentIndex.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();//取出哪个字段触发了F7
		ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
		try {
			if(FIELD_AGENTINDEX.equals(key)) {
				//根据分录中已经存在的指标，过滤掉当前指标,使用not in过滤，去掉已经存在的指标
				List<Long> selectedAgentIndexIdList = (List<Long>) this.getModel().getEntryEntity(ENTRY_AGENTINDEX).stream().map(dy -> dy.getDynamicObject(FIELD_AGENTINDEX)).filter(Objects :: nonNull).map(dy -> dy.getLong("id")).collect(Collectors.toList());
				qFilters.add(new QFilter("id","not in",selectedAgentIndexIdList));
			}
		}catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}	
	}
	
}
