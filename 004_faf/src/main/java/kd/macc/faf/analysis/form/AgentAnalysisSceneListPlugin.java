/*
 * Before a new scene is created from the tree list, checks the level of the selected tree node. If
 * that node is not a first-level scene, it cancels the creation with an error notice, so new
 * scenes can be added only under the root or a first-level scene.
 */
package kd.macc.faf.analysis.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;

/** 
 * @desc: 代理经营分析 - 分析场景 - 列表插件
 */
public class AgentAnalysisSceneListPlugin extends StandardTreeListPlugin{
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		try {
			if("tblnew".equals(key)) {//新增时判断是否可以新增下级。分析场景最多有两级，二级不能再新增下级。
				ITreeModel treeModel = this.getTreeModel();
				GroupProp prop = (GroupProp)treeModel.getGroupProp();
				String entityId = prop.getBaseEntityId();
				String currentNodeId = (String)treeModel.getCurrentNodeId();//取出当前节点id
				// An empty selection or the root node skips the check and allows creation. The
				// node id is parsed as a long, so a non-numeric id raises an exception that goes
				// to PluginExceptionHelper.
				if(StringUtils.isNotEmpty(currentNodeId) && !currentNodeId.equals(this.getTreeModel().getRoot().getId())) {//当前节点存在且不是根节点
					QFilter idQFilter = new QFilter("id","=",Long.parseLong(currentNodeId));
					//使用QueryServiceHelper查询当前节点的层级
					DynamicObject analysisSceneDy = QueryServiceHelper.queryOne(entityId, "level", idQFilter.toArray());
					// A node that the query does not find is also let through, as is any level-1
					// node.
					if(analysisSceneDy != null && analysisSceneDy.getInt("level") != 1) {//查询到当前节点，并且层级不是一级
						 this.getView().showErrorNotification(ResManager.loadKDString("分析场景最多有两级，当前子级不允许创建下级。", "AgentAnalysisSceneListPlugin_0", "macc-faf-formplugin", new Object[0]));
						 evt.setCancel(true);//取消新增操作
					}
					
				}
			}
		}catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}
}
