/*
 * Runs a formula-editing form. It reads the formula, description and system id passed in the show
 * parameters, translates and checks the formula, and writes the text, the translation, a validity
 * flag and the ordered index ids the formula uses back into the form model. It fills the index
 * grid and the dimension grid from cached "pa_fasindex" records, and the dimension grid depends on
 * which index numbers appear in the current formula text. Button handlers insert an operator at
 * the cursor, or delete the token around it, using the cursor position taken from client view
 * state. They then queue a "setTextareaCursorPosition" client action before storing the new text.
 * All methods are static and work only through the view's model and client proxy, sharing just the
 * operator map and the logger.
 */
package kd.macc.faf.fas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.faf.bservice.index.EIndex;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.dto.FAFFormulaResultDTO;
import kd.macc.faf.fas.exception.FAFFormulaTranslationException;
import kd.macc.faf.formula.FormulaEngine;
import kd.macc.faf.formula.node.ExpressionNode;

public class FAFFormulaEditHelper {
    public static final String INDEX_ENTRY = "indexentry";
    public static final String DIMENSION_ENTRY = "dimensionentry";
    public static final String PA_FORMULA_CALCULATION = "pa_fasfomulacalculation";
    public static final String FAF_CUSTOMFUNCTION = "faf_customfunction";
    public static final String TEXT_FORMULA = "text_formula";
    public static final String TEXT_FORMULA_TRANSLATION = "text_formulatranslation";
    public static final String TEXT_DESCRIPTION = "text_description";
    public static final String IS_VALID = "is_valid";
    public static final String INDEX_FORMULA_ARGS = "indexformulaargs";
    /**
     * Maps operator button keys to the text they insert. Its values, together with a space, also
     * serve as the token boundaries that backSpace stops at. The static block below fills it once
     * with six entries.
     */
    public static final Map<String, String> OPERATION_NUMBER_NAME = new HashMap<>(6);

    private static final Log logger = LogFactory.getLog(FAFFormulaEditHelper.class);

    static {
        OPERATION_NUMBER_NAME.put("button_leftbracket", "(");
        OPERATION_NUMBER_NAME.put("button_rightbracket", ")");
        OPERATION_NUMBER_NAME.put("button_add", "+");
        OPERATION_NUMBER_NAME.put("button_minus", "-");
        OPERATION_NUMBER_NAME.put("button_multiply", "*");
        OPERATION_NUMBER_NAME.put("button_division", "/");
    }

    /**
     * initFormulaPanel
     * 初始化公式面板的表达式和对应的翻译信息，表达式对应的指标集，表达式相关描述等内容
     *
     * @param view 视图
     */
    public static void initFormulaPanel(IFormView view) {
        // Every input comes from the show parameters, so it reflects the formula as it was when
        // the form opened, not later edits. systemId may be null and is passed on unchanged.
        String formula = (String)view.getFormShowParameter().getCustomParam(TEXT_FORMULA);
        String formulaDesc = (String)view.getFormShowParameter().getCustomParam(TEXT_DESCRIPTION);
        Long systemId = (Long)view.getFormShowParameter().getCustomParam("systemId");
        // 初始化不设置表达式面板时,直接返回
        if (StringUtils.isBlank(formula)) {
            // With a blank formula the method returns before the try block, so the finally block
            // never runs and no model field is written.
            return;
        }
        String formulaExpressionTranslation = null;
        List<Long> orderedIndexIds = null;
        boolean isValid = false;
        try {
            // 1.翻译表达式
            formulaExpressionTranslation =
                    FAFFormulaCalculationDataHelper.translateFormulaExpression(formula, systemId);
            // 获取表达式参数集合(指标集)
            orderedIndexIds = FAFIndexBusinessHelper.getOrderedIndexIdsByNumbers(
                    FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formula), systemId);
            isValid = true;
        } catch (FAFFormulaTranslationException exception) {
            // The cause's message is preferred over the wrapper's. It becomes both the error
            // notification and the text stored as the translation.
            formulaExpressionTranslation =
                    exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            view.showErrorNotification(formulaExpressionTranslation);
            logger.error(formulaExpressionTranslation);
            // The return still runs the finally block, so the model gets the formula, the error
            // text as translation, IS_VALID false and null arguments.
            return;
        } catch (Exception ex) {
            String message = ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage();
            // Before this exception leaves, the finally block still writes the model. The
            // translation may be null, or the translated text if translation succeeded but the
            // index lookup failed. isValid stays false in either case.
            throw new KDBizException(message);
        } finally {
            // 2.有效且表达式回显设置
            view.getModel().setValue(TEXT_FORMULA, formula);
            view.getModel().setValue(TEXT_FORMULA_TRANSLATION, formulaExpressionTranslation);
            view.getModel().setValue(TEXT_DESCRIPTION, formulaDesc);
            // An empty or null id list is stored as null rather than as an empty array.
            view.getModel().setValue(IS_VALID, isValid);
            // 3.设置表达式参数集合(指标集)
            view.getModel().setValue(INDEX_FORMULA_ARGS, (orderedIndexIds == null || orderedIndexIds.isEmpty())
                    ? null : orderedIndexIds.toArray());
        }
    }

    /**
     * initIndexEntry
     * 初始化指标视图的内容
     *
     * @param view 视图
     */
    public static void initIndexEntry(IFormView view, String searchText) {
        // The cast gives access to deleteEntryData, beginInit and batchCreateNewEntryRow, which
        // the grid refill below needs.
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        // The grid is cleared before the query, so it holds no stale rows even when the query
        // returns nothing and the method exits early.
        model.deleteEntryData(INDEX_ENTRY);
        QFilter unSelfFilter = null;
        // currentIndexId arrives as a String. Long.parseLong throws NumberFormatException if it is
        // missing or not numeric. A value of zero or less means no index is being edited, so both
        // self filters stay null.
        long currentIndexId = Long.parseLong((String)view.getFormShowParameter().getCustomParam("currentIndexId"));
        if (currentIndexId > 0) {
            unSelfFilter = new QFilter("id", QCP.not_equals, currentIndexId);
        }
        QFilter referenceSelfFilter = null;
        if (currentIndexId > 0) {
            // Filters on the formula-argument ids of each index. The aim is to keep indexes tied
            // to the edited one, through their own formulas, out of the selectable list.
            referenceSelfFilter = new QFilter("indexformulaargs.fbasedataid.id", QCP.not_equals, currentIndexId);
        }

        QFilter systemFilter = null;
        Long systemId = (Long)view.getFormShowParameter().getCustomParam("systemId");
        if (systemId != null) {
            systemFilter = new QFilter("system", QCP.equals, systemId);
        }

        QFilter searchFilter = null;
        if (StringUtils.isNotBlank(searchText)) {
            // Matches the search text as a substring of either number or name. For example, "rev"
            // becomes "%rev%" on both fields, joined with OR.
            searchFilter =
                    new QFilter("number", QCP.like, "%" + searchText + "%").or(new QFilter("name", QCP.like, "%" + searchText + "%"));
        }

        // Limits records to what the creating organisation may use under base-data control.
        // createOrgId is also parsed from a String.
        QFilter ctrlFilter = BaseDataServiceHelper.getBaseDataFilter("pa_fasindex",
                Long.valueOf(Long.parseLong((String)view.getFormShowParameter().getCustomParam("createOrgId"))));

        // Filters that were never set stay null inside the array passed to the cache loader.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pa_fasindex",
                new QFilter[] {unSelfFilter, referenceSelfFilter, systemFilter, searchFilter, ctrlFilter});
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return;
        }

        // The rows are written as one batch between beginInit and endInit. updateView then pushes
        // the refreshed grid to the client.
        model.beginInit();
        // The order of the addField calls sets the column order. Each addRow array must follow it:
        // id, number, name, show name.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("indexid", new Object[0]);
        vs.addField("indexnumber", new Object[0]);
        vs.addField("indexname", new Object[0]);
        vs.addField("indexshowname", new Object[0]);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            long id = value.getLong("id");
            String number = value.getString("number");
            String name = value.getString("name");
            // For example, name "Revenue" and number "IDX01" give "Revenue(IDX01)".
            String showName = String.format("%s(%s)", name, number);
            vs.addRow(new Object[] {id, number, name, showName});
        }
        model.batchCreateNewEntryRow(INDEX_ENTRY, vs);
        model.endInit();
        view.updateView(INDEX_ENTRY);
    }

    /**
     * initDimensionEntry
     * 根据表达式中引用的指标初始化维度视图的内容
     *
     * @param view 视图
     */
    public static void initDimensionEntry(IFormView view) {
        List<DynamicObject> validIndexes = new ArrayList<>(16);
        // Reads the formula from the model rather than the show parameters, so the dimensions
        // follow the text as currently edited.
        String formulaExpression = (String)view.getModel().getValue(TEXT_FORMULA);

        QFilter systemFilter = null;
        Long systemId = (Long)view.getFormShowParameter().getCustomParam("systemId");
        if (systemId != null) {
            systemFilter = new QFilter("system", QCP.equals, systemId);
        }
        // Loads every index of the system, or every index when systemId is null. Only those named
        // in the formula are kept below.
        Map<Object, DynamicObject> idDynamicMap = BusinessDataServiceHelper.loadFromCache("pa_fasindex",
                new QFilter[] {systemFilter});
        // The map is keyed by number so formula variables can be looked up. Collectors.toMap
        // throws IllegalStateException if two loaded indexes share a number.
        Map<String, DynamicObject> numberDynamicMap = idDynamicMap.values().stream()
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
        if (StringUtils.isNotBlank(formulaExpression)) {
             List<String> variateNumberInFormula = FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formulaExpression);
             // Variables with no matching index are skipped. Each occurrence the helper returns
             // adds its index again, so a repeated number yields a repeated id.
             for (String variateNumber : variateNumberInFormula) {
                 DynamicObject index = numberDynamicMap.get(variateNumber);
                 if (index != null) {
                     validIndexes.add(index);
                 }
             }
        }
        // 获取指标的所有维度
        List<DynamicObject> retainDimensions =
                FAFIndexBusinessHelper.loadAllDimensions(validIndexes.stream().map(dy -> dy.getLong("id")).toArray());
        // The grid is cleared only after the dimensions are loaded. The dimension loader is still
        // called, with an empty array, when the formula is blank.
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        model.deleteEntryData(DIMENSION_ENTRY);
        // With no dimensions, the cleared grid is left empty and the view is not refreshed.
        if (CollectionUtils.isEmpty(retainDimensions)) {
            return;
        }

        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("dimensionid", new Object[0]);
        vs.addField("dimensionnumber", new Object[0]);
        vs.addField("dimensionshowname", new Object[0]);
        for (DynamicObject retainDimension : retainDimensions) {
            long id = retainDimension.getLong("id");
            String number = retainDimension.getString("number");
            // The same "name(number)" display format as the index grid.
            String showName = String.format("%s(%s)", retainDimension.getString("name"), number);
            vs.addRow(new Object[] {id, number, showName});
        }
        model.batchCreateNewEntryRow(DIMENSION_ENTRY, vs);
        model.endInit();
        view.updateView(DIMENSION_ENTRY);
    }

    /**
     * 已被引用的指标在表达式编辑时，内容区域不可编辑，且确定按钮不显示
     *
     * @param view
     */
    public static void setVisibleAndEnableByStatus(IFormView view) {
        IFormView parentView = view.getParentView();
        // Only a form opened from a parent view is locked.
        if (parentView == null) {
            return;
        }
        // The flag must arrive as the String "true"; a Boolean TRUE value does not match, so the
        // form stays editable.
        if ("true".equals(view.getFormShowParameter().getCustomParam("isRefrenced"))) {
            view.setEnable(Boolean.FALSE, new String[] {"contentpanel"});
            view.setVisible(Boolean.FALSE, new String[] {"btnok"});
        }
    }

    /**
     * buildFormulaExpressionByClick
     *
     * @param view          视图
     * @param controlKey    点击的控件
     * @param insertStr 操作符对应的名称
     */
    public static void buildFormulaExpressionByClick(IFormView view, String controlKey, String insertStr) {
        // 根据绑定的变量名获取光标位置
        int currentIndex = getFormulaExpressionCursorIndex(view, controlKey, TEXT_FORMULA);
        // Reads the text from the model, which already holds the user's latest edits.
        String formulaExpressionStr = (String)view.getModel().getValue(TEXT_FORMULA);
        // 防止因点击按钮事件(失去焦点)导致的光标位置与文本域长度不一致
        currentIndex = Math.min(currentIndex, formulaExpressionStr == null ? 0 : formulaExpressionStr.length());
        if (StringUtils.isBlank(formulaExpressionStr)) {
            // Blank text, including whitespace only, is replaced by the inserted token with no
            // leading space.
            formulaExpressionStr = insertStr;
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < currentIndex; i++) {
                sb.append(formulaExpressionStr.charAt(i));
            }
            // A leading space separates the token from the text before it. For example, "a+b" with
            // cursor 1 and "*" becomes "a *+b" before formatting adjusts the spacing.
            insertStr = ' ' + insertStr;
            sb.append(insertStr);
            for (int i = currentIndex; i < formulaExpressionStr.length(); i++) {
                sb.append(formulaExpressionStr.charAt(i));
            }
            formulaExpressionStr = sb.toString();
        }
        // 调整表达式中的空格
        String formatFormulaExpression =
                FAFFormulaCalculationDataHelper.formatFormulaExpression(formulaExpressionStr);
        Map<String, Object> cursorMap = new HashMap<>(16);
        // 获取修改后的表达式长度
        cursorMap.put("cursorIndex", formatFormulaExpression.length());
        // 绑定的变量名，该变量名对应控件
        cursorMap.put("ctrlKey", TEXT_FORMULA);
        // 获取 IClientViewProxy 接口实例
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        // 向前端添加一项待执行的动作，设置文本域光标位置
        proxy.addAction("setTextareaCursorPosition", cursorMap);
        // The cursor action is queued before the value is set; both reach the client together with
        // this response.
        view.getModel().setValue(TEXT_FORMULA, formatFormulaExpression);
    }

    /**
     * getFormulaExpressionCursorIndex
     * 获取表达式在文本域的光标位置
     *
     * @param view
     * @param controlKey
     */
    private static int getFormulaExpressionCursorIndex(IFormView view, String controlKey, String formulaNumber) {
        // The default cursor is the end of the text, or 0 for blank text. It is used when the
        // client state holds no position.
        String formulaStr = (String)view.getModel().getValue(formulaNumber);
        // 光标位置默认在表达式最后
        int cursorIndex = StringUtils.isBlank(formulaStr) ? 0 : formulaStr.length();
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        // View state is always read for TEXT_FORMULA, while the keys looked up inside use
        // formulaNumber. Every caller here passes TEXT_FORMULA for both.
        Object listPostData = proxy.getViewState(TEXT_FORMULA);
        if (listPostData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)listPostData;
            // Lookup order is: the position saved in the "focus" map, then a direct entry for the
            // field, then "cursorIndex". A "focus" map without the field keeps the default. Each
            // value is cast to int, so it must be an Integer.
            if (map.get("focus") != null) {
                // 先获取文本域的操作信息
                Map<String, Object> focus = (Map<String, Object>)map.get("focus");
                if (focus.get(formulaNumber) != null) {
                    // 获取表达式的光标位置(焦点失去前的光标位置)
                    cursorIndex = (int)focus.get(formulaNumber);
                }
            } else if (map.get(formulaNumber) != null) {
                cursorIndex = (int)map.get(formulaNumber);
            } else if (map.get("cursorIndex") != null) {
                cursorIndex = (int)map.get("cursorIndex");
            }
        }
        return cursorIndex;
    }

    public static void backSpace(IFormView view, String buttonKey) {
        // 获取当前文本域的焦点
        String formulaExpression = (String)view.getModel().getValue(TEXT_FORMULA);
        // Clamps the cursor to the text length, as in buildFormulaExpressionByClick.
        int currentIndex = Math.min(getFormulaExpressionCursorIndex(view, buttonKey, TEXT_FORMULA),
                formulaExpression == null ? 0 : formulaExpression.length());
        // Nothing to delete in blank text, so no cursor action is queued and the model is left
        // unchanged.
        if (StringUtils.isBlank(formulaExpression)) {
            return;
        }
        // Stop characters: a space plus every operator, giving seven single-character strings.
        Set<String> haltSingleStrSet = new HashSet<>(16);
        haltSingleStrSet.add(" ");
        haltSingleStrSet.addAll(OPERATION_NUMBER_NAME.values());
        // 截取的起止点位
        int substrEndPos = currentIndex;
        int substrStartPos = getSubStartPos(formulaExpression, currentIndex, haltSingleStrSet);
        // When the cursor sits inside a token, with neither the character at it nor the one before
        // it a stop character, the end moves right to the nearest stop character. The whole token
        // is then removed. Trace: "a1 + b22" with cursor 6 gives start 5, and with no stop
        // character after it the end is 8, leaving "a1 + ".
        if (currentIndex != formulaExpression.length()) {
            // 获取光标所在位置的字符
            char currentChar = formulaExpression.charAt(currentIndex);
            // 防止光标在表达式头、两个运算符号之间删除数据的更新
            if (!(currentIndex == 0) && !haltSingleStrSet.contains(currentChar + "")
                    && !haltSingleStrSet.contains(formulaExpression.charAt(currentIndex - 1) + "")) {
                // 获取光标右侧最近的终止点（空格或者是单独的运算符）
                int latelyHaltStrPos =
                        haltSingleStrSet.stream().mapToInt(str -> formulaExpression.indexOf(str, currentIndex))
                                .filter(index -> index >= 0).min().orElse(-1);
                substrEndPos = latelyHaltStrPos != -1 ? latelyHaltStrPos : formulaExpression.length();
            }
        }
        String newFormulaExpression =
                formulaExpression.substring(0, substrStartPos) + formulaExpression.substring(substrEndPos);
        Map<String, Object> cursorMap = new HashMap<>(16);
        // The cursor is placed where the removed span began.
        cursorMap.put("cursorIndex", substrStartPos);
        cursorMap.put("ctrlKey", TEXT_FORMULA);
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
        view.getModel().setValue(TEXT_FORMULA, newFormulaExpression);
    }

    /**
     * getSubStartPos
     * 获取左侧截取起始点位，优先截取空格，其次截取公式操作符
     *
     * @param formulaExpression 解析前的表达式
     * @param currentIndex      当前游标位置
     * @param haltSingleStrSet  处理的字符集合
     * @return int
     */
    private static int getSubStartPos(String formulaExpression, int currentIndex, Set<String> haltSingleStrSet) {
        // 跳过光标左侧的空格
        int substrStartPos = 0;
        // Walks left from just before the cursor past spaces and stops at the first non-space. If
        // every character to the left is a space, it ends at 0.
        for (int i = currentIndex - 1; i >= 0; i--) {
            substrStartPos = i;
            if (' ' != formulaExpression.charAt(i)) {
                break;
            }
        }
        // 从substrStartPos开始向前遍历，遇到终止字符停止
        for (int j = substrStartPos; j >= 0; j--) {
            if (haltSingleStrSet.contains(formulaExpression.charAt(j) + "")) {
                break;
            } else {
                substrStartPos = j;
            }
        }
        return substrStartPos;
    }

    /**
     * formulaIsChanged
     * 根据当前表达式与初始表达式是否一致，判断表达式是否有修改
     *
     * @param view
     * @return boolean
     */
    public static boolean formulaIsChanged(IFormView view) {
        String originFormatFormula;
        String currentFormatFormula;
        try {
            // Both sides are formatted first, so differences in spacing alone do not count as a
            // change.
            originFormatFormula = FAFFormulaCalculationDataHelper.formatFormulaExpression(
                    (String)view.getFormShowParameter().getCustomParam(TEXT_FORMULA));
            currentFormatFormula = FAFFormulaCalculationDataHelper
                    .formatFormulaExpression((String)view.getModel().getValue(TEXT_FORMULA));
        } catch (FAFFormulaTranslationException formulaTranslationException) {
            // A formatting failure on either side is reported as a change.
            return true;
        }
        return !StringUtils.equals(originFormatFormula, currentFormatFormula);
    }

    /**
     * buildFormulaResultDTO
     * 构建公式对象
     *
     * @param model 模型
     * @return kd.macc.faf.fas.dto.FAFFormulaResultDTO
     */
    public static FAFFormulaResultDTO buildFormulaResultDTO(IDataModel model) {
        // Copies the four model fields as they are. IS_VALID is not read here, so any check on
        // validity happens before this call.
        String formula = (String)model.getValue(TEXT_FORMULA);
        String formulaTranslation = (String)model.getValue(TEXT_FORMULA_TRANSLATION);
        String description = (String)model.getValue(TEXT_DESCRIPTION);
        DynamicObjectCollection indexFormulaArgs = (DynamicObjectCollection)model.getValue(INDEX_FORMULA_ARGS);
        FAFFormulaResultDTO formulaExpressionResultDTO = new FAFFormulaResultDTO();
        formulaExpressionResultDTO.setFormulaExpress(formula);
        formulaExpressionResultDTO.setFormulaExpressTranslationDesc(formulaTranslation);
        formulaExpressionResultDTO.setDesc(description);
        formulaExpressionResultDTO.setIndexArgs(indexFormulaArgs);
        return formulaExpressionResultDTO;
    }

    /**
     * translateCurrentFormulaExpression
     * 翻译当前表达式
     *
     * @param view
     */
    public static void translateCurrentFormulaExpression(IFormView view) {
        IDataModel model = view.getModel();
        String formulaExpression = (String)model.getValue(TEXT_FORMULA);
        Long systemId = (Long)view.getFormShowParameter().getCustomParam("systemId");

        // 清空表达式与参数
        if (StringUtils.isBlank(formulaExpression)) {
            model.setValue(IS_VALID, Boolean.FALSE);
            model.setValue(INDEX_FORMULA_ARGS, null);
            model.setValue(TEXT_FORMULA_TRANSLATION, "");
            return;
        }
        try {
            // 获取表达式的中文显示
            String translateFormulaExpression =
                    FAFFormulaCalculationDataHelper.translateFormulaExpression(formulaExpression, systemId);
            // 获取表达式对应的指标集合
            List<Long> orderedIndexIdsByNumbers = FAFIndexBusinessHelper.getOrderedIndexIdsByNumbers(
                    FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formulaExpression), systemId);

            // The parsed tree is needed only to detect the offset function. Without it, the index
            // ids found above become the arguments.
            ExpressionNode expressionNode = FormulaEngine.recurseParseToBase(formulaExpression, systemId);

            if (FormulaEngine.containsOffSetFunction(expressionNode)) {
                // Takes the ids of every variable found in the parsed tree. These can differ from
                // the direct formula variables used for the argument list.
                List<Long> allIndexNumList =
                        FAFIndexBusinessHelper.getOrderedIndexIdsByNumbers(FormulaEngine.parseVariableNodes(expressionNode), systemId);
                Dimension period = null;
                // Every index must have a period-type time dimension equal to the first index's.
                // For example, with A, B and C, A sets the reference and B and C are compared with
                // equals. The first failure writes an invalid result and returns.
                for (Long pk : allIndexNumList) {
                    EIndex eIndex = EIndex.create(pk);
                    Dimension eIndexPeriod = eIndex.getPeriod();
                    if (!eIndexPeriod.getPeriodType().isPeriod()) {
                        model.setValue(IS_VALID, Boolean.FALSE);
                        model.setValue(INDEX_FORMULA_ARGS, null);
                        // Names the offending index by number in the stored message.
                        model.setValue(TEXT_FORMULA_TRANSLATION, String.format(ResManager.loadKDString("指标%s的必要维度为时间维度，不支持使用 offset 函数。",
                                "FAFFormulaEditHelper_2", "macc-faf-formplugin", new Object[0]), eIndex.getNumber()));
                        return;
                    }
                    if (period == null) {
                        period = eIndexPeriod;
                        continue;
                    }
                    if (!(period.equals(eIndexPeriod))) {
                        model.setValue(IS_VALID, Boolean.FALSE);
                        model.setValue(INDEX_FORMULA_ARGS, null);
                        model.setValue(TEXT_FORMULA_TRANSLATION,
                                ResManager.loadKDString("使用 offset 函数时，指标所依赖的所有分析/取值模型的必要维度“时间/期间”必须相同。",
                                        "FAFFormulaEditHelper_3", "macc-faf-formplugin", new Object[0]));
                        return;
                    }
                }

            }
            // Reached only when translation succeeded and any offset check passed; the valid
            // result is then written.
            model.setValue(IS_VALID, Boolean.TRUE);
            // 设置表达式的参数列表
            model.setValue(INDEX_FORMULA_ARGS, orderedIndexIdsByNumbers.toArray());
            // 设置表达式的中文显示
            model.setValue(TEXT_FORMULA_TRANSLATION, translateFormulaExpression);
        } catch (FAFFormulaTranslationException exception) {
            // Translation errors show their own message, taken from the cause when there is one,
            // in the translation field.
            String message =
                    exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            // 标记为无效
            model.setValue(IS_VALID, Boolean.FALSE);

            model.setValue(INDEX_FORMULA_ARGS, null);
            // 翻译的中文设置
            model.setValue(TEXT_FORMULA_TRANSLATION, message);
            logger.error(
                    exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        } catch (Exception ex) {
            // 标记为无效
            model.setValue(IS_VALID, Boolean.FALSE);
            model.setValue(INDEX_FORMULA_ARGS, null);
            // Any other failure shows a generic syntax-error message, with an empty string filling
            // its placeholder. The details go only to the log.
            model.setValue(TEXT_FORMULA_TRANSLATION, String.format(ResManager.loadKDString("语法错误：%s表达式语法存在错误，解析失败。",
                    "FAFFormulaEditHelper_0", "macc-faf-formplugin", new Object[0]), ""));
            logger.error(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
        }
    }

}
