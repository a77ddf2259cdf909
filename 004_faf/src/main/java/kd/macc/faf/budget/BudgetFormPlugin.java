/*
 * Edits a budget configuration record. The user picks an index and a period, the variation type
 * choices are limited by how long the period is, and a child form in the "flex_indexbudgetchild"
 * container holds one entry row per combination of detail dimensions. Dimension rows move through
 * Excel. Download writes a title row, a dimension-code row and a dimension-name row, then the
 * child entries. Upload reads the same layout, resolves codes to ids, appends the rows that pass
 * to the child entry and opens a result form. Before save, the child rows are checked and
 * serialized as JSON into "dimensiondetail_tag". Every child lookup reads the child page id stored
 * under "subPageId" in the page cache, which only initMappingRelationShipSubPage writes.
 */
package kd.macc.faf.budget;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.faf.budget.dto.AgentBudgetDataUploadDTO;
import kd.macc.faf.budget.dto.AgentIndexBudgetDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.MappingUploadStatusEnum;
import kd.macc.faf.enums.VariationTypeEnum;
import kd.macc.faf.formplugin.utils.PluginExceptionHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.util.DateUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 预算参数配置表单插件
 *
 */

public class BudgetFormPlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    /**
     * Records stream-close failures in downLoad and repeated-number failures while imported codes
     * are converted.
     */
    private static final Log LOG = LogFactory
            .getLog(BudgetFormPlugin.class);

    /**
     * Matches an optional minus sign, then an integer with no leading zero (or a single 0), up to
     * two decimals and a closing percent sign. "12.5%" and "0%" match; "012%" and "1.234%" do not.
     * A budget target passes when it matches this or regexDecimals.
     */
    private static String regex = "^-?(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?%$";

    /**
     * The same number shape as regex without the percent sign: "3.14" and "-7" match, while "3."
     * and "3.141" do not.
     */
    private static String regexDecimals = "^-?(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?$";

    /**
     * Cached dimension list of the selected index, in the order that fixes Excel column order for
     * both download and upload. Only getAllDimensionDTOs assigns it, and only while it is null or
     * empty.
     */
    private List<AgentIndexBudgetDTO> dimensions;

    /**
     * Page-cache key holding the page id of the child form opened in the container, so later
     * requests of the same page can find that child view again.
     */
    private static final String SUB_PAGE_ID = "subPageId";
    /**
     * Entry key of the child form; every read of child rows in this class goes through the child
     * model with this key.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Same key value as ENTRY_ENTITY; used where imported rows are appended to the child entry.
     */
    private static final String SUB_PAGE_ENTRY_ENTITY = "entryentity";

    /**
     * Hooks the "tbmain" toolbar for item clicks and uploads, so upload() receives the chosen
     * Excel file, and the org field's F7 so its list can be filtered by permission.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");
        Toolbar toolbar = getControl("tbmain");
        // 添加导入监听
        toolbar.addUploadListener(this);
        // The F7 list of "orgfield" is narrowed in beforeF7Select through addOrgPermFilter.
        BasedataEdit ssc = getControl("orgfield");
        ssc.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only "orgfield" is handled; any failure goes through
        // PluginExceptionHelper.throwKDBizException, as in the other event handlers.
        String fieldName = evt.getProperty().getName();
        try {
            if (StringUtils.equals("orgfield", fieldName)) {
                addOrgPermFilter(evt);
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // "download" exports the header rows plus the current child rows, while "downloadtemp"
        // exports the header rows only; both need an index because the columns come from its
        // dimensions.
        String operateKey = args.getOperateKey();
        try {
            if ("download".equals(operateKey)) {
                if (!checkSeletedIndex()) return;
                downLoad(false);
            } else if ("downloadtemp".equals(operateKey)) {
                if (checkSeletedIndex()) downLoad(true);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // The child container is shown only when the index is set and getDimensionList returns at
        // least one dimension; in every other case it is hidden.
        try {
            //校验指标是否有明细维度
            Object indexValue = this.getModel().getValue("index");
            if (!Objects.isNull(indexValue)) {
                DynamicObject index = (DynamicObject) indexValue;
                List<AgentIndexBudgetDTO> dimensionList = AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
                if (CollectionUtils.isEmpty(dimensionList)) {
                    //子页面不可见
                    this.getView().setVisible(Boolean.FALSE, "flex_indexbudgetchild");
                } else {
                    //子页面可见
                    this.getView().setVisible(Boolean.TRUE, "flex_indexbudgetchild");
                }
            } else {
                //子页面不可见
                this.getView().setVisible(Boolean.FALSE, "flex_indexbudgetchild");
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles four fields: index, period, dimensiondetail_tag and budgetarytarget, each in its
        // own independent block.
        String name = e.getProperty().getName();
        try {
            if ("index".equals(name)) {
                // With no child model found through the cached page id, an index change is ignored
                // entirely, including the container visibility.
                if (this.getSubPageModel() == null) {
                    return;
                }
                //校验指标是否有明细维度
                Object indexValue = this.getModel().getValue("index");
                if (!Objects.isNull(indexValue)) {
                    DynamicObject index = (DynamicObject) indexValue;
                    List<AgentIndexBudgetDTO> dimensionList = AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
                    if (CollectionUtils.isEmpty(dimensionList)) {
                        //子页面不可见
                        this.getView().setVisible(Boolean.FALSE, "flex_indexbudgetchild");
                    } else {
                        //子页面可见
                        this.getView().setVisible(Boolean.TRUE, "flex_indexbudgetchild");
                    }
                } else {
                    //子页面不可见
                    this.getView().setVisible(Boolean.FALSE, "flex_indexbudgetchild");
                }
                // Reopens the child page so it matches the new index; the previous child page is
                // closed first inside initMappingRelationShipSubPage.
                initMappingRelationShipSubPage();
            }

            if ("period".equals(name)) {
                // The stored variation type is cleared before the combo is rebuilt, so a code that
                // is not allowed for the new period's span does not stay selected.
                getModel().setValue("variationtype", null);
                setVariationType();
            }

            // A new tag value reloads the child page so its entry matches the JSON just written.
            if ("dimensiondetail_tag".equals(name)) {
                //更新子页面
                initMappingRelationShipSubPage();
            }
            if("budgetarytarget".equals(name)){
                Object budgetTargetValue = this.getModel().getValue("budgetarytarget");
                if(!Objects.isNull(budgetTargetValue)){
                    // Only non-empty text is checked; an empty value is left as it is.
                    if(!StringUtils.isEmpty((String)budgetTargetValue)){

                        String thresholdvalue = (String) budgetTargetValue;

                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(thresholdvalue);

                        Pattern pattern1 = Pattern.compile(regexDecimals);
                        Matcher matcher1 = pattern1.matcher(thresholdvalue);

                        // The value is rejected only when both patterns fail. "15%" passes regex
                        // and "0.25" passes regexDecimals, while "abc" or "1.234" fails both; then
                        // a tip is shown and the field is cleared.
                        if(!matcher.matches() && !matcher1.matches())
                        {
                            //提示错误
                            this.getView().showTipNotification(ResManager.loadKDString("预算目标:支持%和小数，小数点后保留两位小数（不支持负数）。", "BudgetFormPlugin_0", "macc-faf-formplugin"));
                            //清空数据
                            this.getModel().setValue("budgetarytarget",null);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PluginExceptionHelper.throwKDBizException(ex);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only "save" is intercepted; every other operation passes through untouched.
        String key = formOperate.getOperateKey();
        try {
            if (!"save".equals(key)) {
                return;
            }
            IDataModel subPageModel = this.getSubPageModel();
            if (subPageModel != null) {
                // saveChildEntryJson shows its own tip before returning false, and false cancels
                // the save; when it returns true the tag field already holds the fresh JSON.
                boolean b = this.saveChildEntryJson(subPageModel);
                if (!b) args.setCancel(true);
            } else {
                // Without a child page the entries cannot be checked, so the save is refused
                // instead of storing an outdated tag.
                this.getView().showTipNotification(ResManager.loadKDString("映射值分录不存在,请重新打开页面。", "BudgetFormPlugin_1", "macc-faf-formplugin"));
                args.setCancel(true);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        try {
            // The combo is rebuilt from the loaded period, then the child page is opened; this
            // puts a child page id into the cache for the later events that look the child model
            // up.
            setVariationType();
            this.initMappingRelationShipSubPage();

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 导入数据校验期间合法性
     *
     * @param args {@link BeforeImportDataEventArgs }
     */
    public void beforeImportData(BeforeImportDataEventArgs args) {
        try {
            // The source row is the import JSON; "period" is a nested object whose "number"
            // identifies the analysis period, and "variationtype" is the code string.
            JSONObject row = (JSONObject) args.getSourceData();
            JSONObject period = row.getJSONObject("period");
            String variationtype = row.getString("variationtype");
            // A row with no period, or a period without a number, is cancelled before any lookup.
            if (Objects.isNull(period) || StringUtils.isEmpty(period.getString("number"))) {
                args.setCancel(true);
                args.addCancelMessage(0, -1, ResManager.loadKDString("期间编码为空。", "BudgetFormPlugin_2", "macc-faf-formplugin"));
                return;
            }

            // The period is loaded by its number so its start and end dates can decide the allowed
            // codes.
            DynamicObject dynamicObject = AgentIndexBudgetHelper.queryAnalysisPeriod(period.getString("number"));
            if (Objects.isNull(dynamicObject)) {
                args.setCancel(true);
                args.addCancelMessage(0, -1, ResManager.loadKDString("未找到该期间信息。", "BudgetFormPlugin_3", "macc-faf-formplugin"));
                return;
            }
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            // The tests run in a fixed order and the first one that holds decides. Same month
            // allows "1" or "3", same quarter "2", isSameHalfYear1 "1", isSameHalfYear2 "1" or
            // "3", anything else "1". For example, a period that starts and ends in one month
            // rejects "2". setVariationType offers the same sets.
            boolean sameMonth = DateUtil.isSameMonth(startdate, enddate);
            if (sameMonth) {
                if (!Arrays.asList("1", "3").contains(variationtype)) {
                    setCancel(args);
                }
                return;
            }
            boolean sameQuarter = DateUtil.isSameQuarter(startdate, enddate);
            if (sameQuarter) {
                if (!Objects.equals("2", variationtype)) {
                    setCancel(args);
                }
                return;
            }
            boolean sameHalfYear1 = DateUtil.isSameHalfYear1(startdate, enddate);
            if (sameHalfYear1) {
                if (!Objects.equals("1", variationtype)) {
                    setCancel(args);
                }
                return;
            }
            boolean sameHalfYear2 = DateUtil.isSameHalfYear2(startdate, enddate);
            if (sameHalfYear2) {
                if (!Arrays.asList("1", "3").contains(variationtype)) {
                    setCancel(args);
                }
                return;
            }
            if (!Objects.equals("1", variationtype)) {
                setCancel(args);
            }

        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Shared rejection for a variation type that does not fit the period; the message is attached
     * with row 0 and column -1, the same arguments as the other cancel messages here.
     */
    private void setCancel(BeforeImportDataEventArgs e) {
        e.setCancel(true);
        e.addCancelMessage(0, -1, ResManager.loadKDString("变动类型配置异常。", "BudgetFormPlugin_4", "macc-faf-formplugin"));
    }

    /**
     * 上传预算明细Excel
     *
     * @param evt
     */
    @Override
    public void upload(UploadEvent evt) {
        // Upload runs in this order: parent model check, index check, workbook open, parse and
        // append, then the result form. Any exception at the outer level is wrapped like in the
        // other handlers.
        try {
            IDataModel parentModel = this.getModel();
            if (parentModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("页面初始化失败。", "BudgetFormPlugin_5", "macc-faf-formplugin"));
                return;
            }
            // An index is required because the expected column layout comes from its dimensions.
            if(!checkSeletedIndex()) return;
            Object[] urls = evt.getUrls();
            // Only the first uploaded URL is read; any further files in the event are ignored.
            if (urls.length > 0) {
                String url = (String) urls[0];
                FileService service = FileServiceFactory.getAttachmentFileService();
                Workbook workbook = null;
                try {
                    InputStream is = service.getInputStream(url);
                    // The extension is everything from the last dot and is compared
                    // case-sensitively, so ".XLSX" leaves workbook null and gives the format
                    // error. A URL with no dot makes substring(-1) throw, which the catch reports
                    // as a failed import.
                    String extStr = url.substring(url.lastIndexOf("."));
                    if (".xls".equals(extStr)) {
                        workbook = new HSSFWorkbook(is);
                    } else if (".xlsx".equals(extStr)) {
                        workbook = new XSSFWorkbook(is);
                    }
                } catch (Exception e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("预算明细导入Excel数据失败 :%s", "BudgetFormPlugin_7", "macc-faf-formplugin"), e.getMessage()));
                }
                // Reached when the extension is neither ".xls" nor ".xlsx".
                if (workbook == null) {
                    throw new KDBizException(ResManager.loadKDString("文件格式错误,必须为xls或xlsx文件。", "BudgetFormPlugin_8", "macc-faf-formplugin"));
                }
                AgentBudgetDataUploadDTO mappingDataUploadDTO;
                try {
                    mappingDataUploadDTO = this.appendExcelRowToMappingEntry(workbook);
                } catch (Exception e) {
                    // An exception with a blank message, such as a NullPointerException from a
                    // missing header cell, is reported as the template-mismatch message instead.
                    throw new KDBizException(StringUtils.isBlank(e.getMessage()) ? ResManager.loadKDString("导入Excel文件错误,请从对应的映射规则方案下载最新模板。", "BudgetFormPlugin_9", "macc-faf-formplugin") : e.getMessage());
                }
                // The result form receives the whole DTO, including failed rows, even though only
                // successful rows were appended.
                BudgetUploadResultFormPlugin.open(getView(), mappingDataUploadDTO);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }


    private void addOrgPermFilter(BeforeF7SelectEvent e) {
        // Gets the current user's permitted orgs for app "faf" and form "faf_indexbudget" with the
        // given permission item. When the user does not have all orgs, an id-in filter over the
        // permitted org ids is appended to the F7 list's filters. The cast assumes the F7 opens as
        // a list.
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = requestContext.getCurrUserId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "faf", "faf_indexbudget", "47150e89000000ac");
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        boolean isAllPerssion = allPermOrgs.hasAllOrgPerm();
        if (!isAllPerssion) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            QFilter qFilter = new QFilter("id", "in", hasPermOrgs);
            qFilters.add(qFilter);
        }
    }

    private void downLoad(boolean onlyTemplate) {
        // Builds the workbook, writes it to a temp file, reads that file into the temp file cache
        // and sends the browser a one-time attachment URL bound to this record's id and a
        // permission item. The finally block always closes both streams, disposes the streamed
        // workbook and deletes the temp file.
        OutputStream fos = null;
        FileInputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        String permItem = "4R2H3EW56DU7";
        String fileName = ResManager.loadKDString("明细维度设置模板Excel.xlsx", "BudgetFormPlugin_10", "macc-faf-formplugin");
        // A full export uses a different permission item and file name from the template-only
        // export.
        if (!onlyTemplate){
            permItem = "4R2H0V0S7PYQ";
            fileName = ResManager.loadKDString("明细维度设置Excel.xlsx", "BudgetFormPlugin_11", "macc-faf-formplugin");
        }
        try {
            workbook = buildWorkBook(onlyTemplate);
            // A random UUID prefix keeps parallel exports from sharing a temp file; getName leaves
            // the UUID text unchanged because it has no path separators.
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID()
                    .toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);
            fis = new FileInputStream(temp);
            // The cache call is given the file name, the stream and a lifetime argument of 60. The
            // stream is closed right after caching, and closing it again in finally does no harm.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, fis, 60); //缓存为full url
            fis.close();
            DisposableUrlParam param = new DisposableUrlParam(url, "faf_indexbudget", getModel().getValue("id"), permItem);
            String customAttachUrl = AttachmentServiceHelper.genCustomAttachUrl(param); // 获取该文件的附件url
            getView().download(customAttachUrl);
        } catch (Exception e) {
            // Every failure is rethrown with an empty error code and the original message, after
            // the finally block has released the resources.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
            if (workbook != null) {
                // dispose removes the temporary files that SXSSF uses to hold flushed rows;
                // closing the output stream does not remove them.
                workbook.dispose();
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }


    /**
     * Layout: row 0 holds the title "明细维度:<number>" and a hint, row 1 the dimension codes, row 2
     * the dimension names, and rows from 3 on the data. handleExcelRowData checks row 0 by
     * splitting on ":" and row 1 against the dimension numbers, so both layouts must change
     * together.
     */
    private SXSSFWorkbook buildWorkBook(boolean onlyTemplate) {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet1 = workbook.createSheet("sheet1");
        AgentIndexBudgetExcelCellStyleBuilder builder = new AgentIndexBudgetExcelCellStyleBuilder();
        // 第一行，标题
        // 第二行为维度编号
        // 第三行为维度名称
        SXSSFRow mappingNumberRow = getRow(sheet1, 0);
        createCell(mappingNumberRow, 0, builder.getCellStyle(workbook, false, true))
                .setCellValue(String.format(ResManager.loadKDString("明细维度:%s", "BudgetFormPlugin_12", "macc-faf-formplugin"), getModel().getValue("number")));

        createCell(mappingNumberRow, 1, builder.getCellStyle(workbook, true, false))
                .setCellValue(ResManager.loadKDString("基础资料和辅助资料类型的维度，请填写对应数据的编号；枚举类型的维度，请填写对应的枚举值。", "BudgetFormPlugin_13", "macc-faf-formplugin"));
        // 第二行维度编号、第三行维度名称
        createFieldColumns(workbook, sheet1, builder);

        // 创建分录数据
        if(!onlyTemplate) {
            // A template-only export stops after the three header rows.
            createMappingData(workbook, sheet1, builder);
        }
        return workbook;
    }

    /**
     * Returns the existing row or creates it, so two helpers can both write into the same row
     * index without replacing each other's cells.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * Always creates a new cell at the column and applies the style; any cell already there is
     * replaced.
     */
    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    private void createMappingData(SXSSFWorkbook workbook,
                                   SXSSFSheet sheet1,
                                   AgentIndexBudgetExcelCellStyleBuilder builder
    ) {
        // Writes one Excel row per child entry from row index 3 on, with the same columns as
        // createFieldColumns. DATABASE and ASSISTANTDATA take two columns (number, then name),
        // OTHER and DENUMS one each. For dimensions [base, enum, text] the columns are 0-1, 2 and
        // 3.
        IDataModel subPageModel = this.getSubPageModel();
        // With no child page, or one not yet loaded, the export holds only the header rows.
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }
        //子页面分录中保存的数据， 循环动态对象
        DynamicObjectCollection entity = subPageModel.getEntryEntity(ENTRY_ENTITY);
        // 循环分录，写数据
        int rowIndex = 3;
        for (DynamicObject dy : entity) {
            SXSSFRow mappingDataRow = getRow(sheet1, rowIndex++);
            int columnIndex = 0;
            for (AgentIndexBudgetDTO dimensionDTO : getAllDimensionDTOs()) {
                String fieldNumber = dimensionDTO.getFieldNumber();
                FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                        //基础资料
                    case ASSISTANTDATA: {
                        // An empty base value writes no cells but still moves on by two columns,
                        // so later dimensions stay under their own headers.
                        DynamicObject baseData = dy.getDynamicObject(fieldNumber);
                        if (baseData != null) {
                            createCell(mappingDataRow, columnIndex, builder.getCellStyle(workbook, false, false))
                                    .setCellValue(baseData.getString("number"));
                            createCell(mappingDataRow, columnIndex + 1, builder.getCellStyle(workbook, false, false))
                                    .setCellValue(baseData.getString("name"));
                        }
                        columnIndex += 2;
                        // Inside the switch, continue moves to the next dimension, which has the
                        // same effect as break here.
                        continue;
                    }
                    case OTHER: {
                        String textValue = dy.getString(fieldNumber);
                        createCell(mappingDataRow, columnIndex, builder.getCellStyle(workbook, false, false))
                                .setCellValue(StringUtils.isNotBlank(textValue) ? textValue : "");
                        columnIndex++;
                        continue;
                    }
                    case DENUMS: {
                        String enumValue = dy.getString(fieldNumber);
                        // The stored enum key is written as its display title, the text the upload
                        // maps back to a key; an unknown key gives an empty cell.
                        String title = dimensionDTO.getEnumMap().get(enumValue);
                        createCell(mappingDataRow, columnIndex, builder.getCellStyle(workbook, false, false))
                                .setCellValue(title != null ? title : "");
                        columnIndex++;
                        continue;
                    }
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "BudgetFormPlugin_14", "macc-faf-formplugin"));
                }
            }
        }
    }

    private void createFieldColumns(SXSSFWorkbook workbook,
                                    SXSSFSheet sheet1,
                                    AgentIndexBudgetExcelCellStyleBuilder builder) {
        // Fills rows 1 and 2. Base and assistant dimensions get "<number>.number" and
        // "<number>.name" codes, and their names get the localized code and name suffixes. Other
        // dimensions get the plain number and name. On upload, row 1 is split at the dot and only
        // the ".number" column is kept.
        SXSSFRow dimensionNumberRow = getRow(sheet1, 1);
        SXSSFRow dimensionNameRow = getRow(sheet1, 2);
        int columnIndex = 0;
        List<AgentIndexBudgetDTO> dimDTOs = getAllDimensionDTOs();
        for (AgentIndexBudgetDTO dimensionDTO : dimDTOs) {
            String number = dimensionDTO.getNumber();
            String name = dimensionDTO.getName();
            String fieldNumber = dimensionDTO.getFieldNumber();
            FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
            switch (dimensionTypeEnum) {
                case DATABASE:
                    // 基础资料中需要两个字段number和name
                case ASSISTANTDATA:
                    createCell(dimensionNumberRow, columnIndex, builder.getCellStyle(workbook, false, true))
                            .setCellValue(number + ".number");
                    String numberSuffix = ResManager.loadKDString(".编码*", "BudgetFormPlugin_15", "macc-faf-formplugin");
                    createCell(dimensionNameRow, columnIndex, builder.getCellStyle(workbook, true, true))
                            .setCellValue(name + numberSuffix);
                    createCell(dimensionNumberRow, columnIndex + 1, builder.getCellStyle(workbook, false, true))
                            .setCellValue(number + ".name");
                    String nameSuffix = ResManager.loadKDString(".名称", "BudgetFormPlugin_16", "macc-faf-formplugin");
                    createCell(dimensionNameRow, columnIndex + 1, builder.getCellStyle(workbook, false, true))
                            .setCellValue(name + nameSuffix);
                    columnIndex += 2;
                    break;
                case OTHER:
                    createCell(dimensionNumberRow, columnIndex, builder.getCellStyle(workbook, false, true))
                            .setCellValue(number);
                    createCell(dimensionNameRow, columnIndex, builder.getCellStyle(workbook, true, true))
                            .setCellValue(name);
                    columnIndex++;
                    break;
                case DENUMS:
                    createCell(dimensionNumberRow, columnIndex, builder.getCellStyle(workbook, false, true))
                            .setCellValue(number);
                    createCell(dimensionNameRow, columnIndex, builder.getCellStyle(workbook, true, true))
                            .setCellValue(name);
                    // 处理枚举
                    String[] comboValues = dimensionDTO.getEnumMap().values().toArray(new String[0]);
                    DataValidationHelper dataValidationHelper = sheet1.getDataValidationHelper();
                    DataValidationConstraint explicitListConstraint =
                            dataValidationHelper.createExplicitListConstraint(comboValues);
                    CellRangeAddressList cellRangeAddressList =
                            new CellRangeAddressList(3, 10003, columnIndex, columnIndex);
                    DataValidation validation =
                            dataValidationHelper.createValidation(explicitListConstraint, cellRangeAddressList);
                    //处理兼容性问题
                    if (validation instanceof HSSFDataValidation) {
                        validation.setSuppressDropDownArrow(false);
                    } else {
                        validation.setSuppressDropDownArrow(true);
                        validation.setShowErrorBox(true);
                    }
                    sheet1.addValidationData(validation);
                    columnIndex++;
                    break;
                default:
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持的维度类型:%s", "BudgetFormPlugin_17", "macc-faf-formplugin"), dimensionTypeEnum.getCode()));
            }
        }
    }

    /**
     * 校验导入的数据并追加到子页面分录
     *
     * @param wb
     */
    private AgentBudgetDataUploadDTO appendExcelRowToMappingEntry(Workbook wb) {
        // Checks that this form's own model is loaded before parsing; the child model is looked up
        // later, in saveImportDataInSubPageEntry.
        IDataModel subPageModel = this.getModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            throw new KDBizException(ResManager.loadKDString("预算明细加载失败,请重新打开页面。", "BudgetFormPlugin_18", "macc-faf-formplugin"));
        }
        // The whole sheet is parsed and checked before anything is appended; rows that fail only
        // show up in the returned DTO.
        AgentBudgetDataUploadDTO mappingDataUploadDTO = validateAndTransformRowData(wb);
        saveImportDataInSubPageEntry(mappingDataUploadDTO);
        return mappingDataUploadDTO;
    }

    private List<AgentIndexBudgetDTO> getAllDimensionDTOs() {
        // An index with no dimensions leaves the list empty, so each call queries again.
        if (!CollectionUtils.isEmpty(dimensions)) {
            return dimensions;
        }
        dimensions = getSourceDimensions();
        return dimensions;
    }

    private AgentBudgetDataUploadDTO validateAndTransformRowData(Workbook wb) {
        // Three steps: cells become one text list per dimension, those lists become entry values
        // (ids, enum keys or text), and the lists are turned back into rows that the DTO validates
        // one by one.
        List<AgentIndexBudgetDTO> allDimensionDTOs = getAllDimensionDTOs();
        List<List<String>> rowDataList = handleExcelRowData(wb, allDimensionDTOs);
        List<List<Object>> entryColumnList = transferEntryFieldColumnList(rowDataList, allDimensionDTOs);
        return analyzeEntryColumnList(entryColumnList, allDimensionDTOs);
    }

    private List<AgentIndexBudgetDTO> getSourceDimensions() {
        IDataModel parentModel = this.getModel();
        // The cast throws on an empty index; downLoad and upload call checkSeletedIndex before
        // they reach this.
        DynamicObject index = (DynamicObject) parentModel.getValue("index");
        return AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
    }

    private List<List<String>> handleExcelRowData(Workbook wb, List<AgentIndexBudgetDTO> allDimensionDTOs) {
        // The result has one list per dimension, in dimension order, each holding that dimension's
        // cell text for every data row. Element j of list k is data row j's value for dimension k.
        List<List<String>> rowDataList = new ArrayList<>(allDimensionDTOs.size());
        for (int i = 0; i < allDimensionDTOs.size(); i++) {
            rowDataList.add(new ArrayList<>(8));
        }
        Sheet firstSheet = wb.getSheetAt(0);
        // The loop runs i from 0 to this physical row count minus one. A missing row inside that
        // range raises the empty-row error, and rows beyond it are never visited.
        int rowNumber = firstSheet.getPhysicalNumberOfRows();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 前三行为模板标题，至少需要3行
        if (rowNumber < 3) {
            throw new KDBizException(ResManager.loadKDString("导入明细维度模板与预算配置实体不一致,请从明细维度设置下载最新模板。", "BudgetFormPlugin_19", "macc-faf-formplugin"));
        }
        // With 3 header rows, 10004 physical rows would mean 10001 data rows, so at most 10000
        // data rows are accepted.
        if (rowNumber >= 10004) {
            throw new KDBizException(ResManager.loadKDString("单次上传最大数量不能超过10000条。", "BudgetFormPlugin_20", "macc-faf-formplugin"));
        }

        for (int i = 0; i < rowNumber; i++) {    // 遍历行
            Row row = firstSheet.getRow(i);
            if (row == null) {
                if (i <= 2) {
                    throw new KDBizException(ResManager.loadKDString("导入明细维度模板与预算配置实体不一致,请从明细维度设置下载最新模板。", "BudgetFormPlugin_19", "macc-faf-formplugin"));
                }
                throw new KDBizException(String.format(ResManager.loadKDString("上传Excel文件第%s行数据不能为空数据。", "BudgetFormPlugin_21", "macc-faf-formplugin"), i + 1));
            }
            // 第一行为标题,校验编号是否一致
            if (i == 0) {
                // A title such as "明细维度:B01" splits into two parts and the second must equal the
                // record's number. A number that itself contains ":" gives more than two parts and
                // fails.
                String entityNumberStr = row.getCell(0).getStringCellValue();
                String[] split = entityNumberStr.split(":");
                if (split.length != 2 || !split[1].equals(this.getModel().getValue("number"))) {
                    throw new KDBizException(ResManager.loadKDString("导入明细维度模板与预算配置实体不一致,请从明细维度设置下载最新模板。", "BudgetFormPlugin_19", "macc-faf-formplugin"));
                }
            } else if (i == 1) {   // 第二行为要导入的结构字段的titles
                int columnIndex = 0;
                for (AgentIndexBudgetDTO fafMappingDimensionDTO : allDimensionDTOs) {
                    FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(fafMappingDimensionDTO.getType());
                    String fieldNumber = "";
                    if (dimensionTypeEnum == FAFDimensionTypeEnum.DATABASE
                            // 基础资料的number和name占两个单元格
                            || dimensionTypeEnum == FAFDimensionTypeEnum.ASSISTANTDATA) {
                        // "dept.number" splits into "dept" and "number", so fieldNumber becomes
                        // "dept" and the column moves on by two. Any other text leaves fieldNumber
                        // empty, and the mismatch check below then throws.
                        String[] fieldNumberSplit = row.getCell(columnIndex).getStringCellValue().split("\\.");
                        if (fieldNumberSplit.length == 2 && "number".equals(fieldNumberSplit[1])) {
                            fieldNumber = fieldNumberSplit[0];
                            columnIndex += 2;
                        }
                    } else {
                        fieldNumber = row.getCell(columnIndex).getStringCellValue();
                        columnIndex++;
                    }
                    if (!fafMappingDimensionDTO.getNumber().equals(fieldNumber)) {
                        throw new KDBizException(ResManager.loadKDString("导入明细维度模板与预算配置实体不一致,请从明细维度设置下载最新模板。", "BudgetFormPlugin_19", "macc-faf-formplugin"));
                    }
                }
            }
            // 从第四行开始为数据行
            else if (i >= 3) {
                int columnIndex = 0;
                // Only the number column of a base or assistant dimension is read; its name column
                // is skipped by moving on two cells.
                for (int colIdx = 0; colIdx < allDimensionDTOs.size(); colIdx++) {
                    List<String> columnData = rowDataList.get(colIdx);
                    Cell cell = row.getCell(columnIndex);
                    String cellStrValue = "";
                    if (cell != null) {
                        int cellTypeCode = cell.getCellType().getCode();
                        // The codes are those of POI CellType: 0 numeric, 1 string, 3 blank, 4
                        // boolean. Formula and error cells reach default and stop the import.
                        switch (cellTypeCode) {
                            // 字符串
                            case 1:
                                cellStrValue = cell.getStringCellValue();
                                break;
                            // 数字
                            case 0:
                                //将日期也转换成文本格式
                                if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
                                    // Date-formatted cells become yyyy-MM-dd text, so dates
                                    // compare as plain strings later.
                                    cellStrValue = simpleDateFormat.format(cell.getDateCellValue());
                                } else {
                                    //处理数字科学计数法
                                    cellStrValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                                }
                                break;
                            case 3:
                                cellStrValue = "";
                                break;
                            case 4:
                                cellStrValue = String.valueOf(cell.getBooleanCellValue());
                                break;
                            default:
                                // The position is given as Excel row i+1 and as dimension position
                                // colIdx+1, not as the Excel column.
                                throw new KDBizException(String.format(ResManager.loadKDString("不支持的数据类型 : %1$s--- 第%2$s行,第%3$s列。", "BudgetFormPlugin_22", "macc-faf-formplugin"), cell.getCellType().name(), i + 1, colIdx + 1));
                        }
                    }
                    // A missing cell adds "", so every dimension list keeps the same length as the
                    // number of data rows.
                    columnData.add(cellStrValue);
                    FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(allDimensionDTOs.get(colIdx).getType()); // 基础资料的number和name占两个单元格
                    if (dimensionTypeEnum == FAFDimensionTypeEnum.DATABASE || dimensionTypeEnum == FAFDimensionTypeEnum.ASSISTANTDATA) {
                        columnIndex += 2;
                    } else {
                        columnIndex++;
                    }
                }
            }
        }
        return rowDataList;
    }


    private List<List<Object>> transferEntryFieldColumnList(List<List<String>> rowDataList, List<AgentIndexBudgetDTO> allDimensionDTOs) {
        // Converts each dimension's text list by type. Base and assistant numbers become record
        // ids, with a blank cell giving 0L and an unknown number -1L. OTHER text is kept as it is,
        // and DENUMS titles become enum keys. For example ["A01","","ZZ"], where A01 has id 1001,
        // becomes [1001, 0L, -1L]; these markers reach validateAndAddRowData unchanged.
        List<List<Object>> entryDataList = new ArrayList<>(rowDataList.size());
        for (int i = 0; i < rowDataList.size(); i++) {
            List<String> columnData = rowDataList.get(i);
            AgentIndexBudgetDTO dimensionDTO = allDimensionDTOs.get(i);
            FAFDimensionTypeEnum typeEnum = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
            // A type code that the enum does not know stops the import with a fixed technical
            // message.
            if (typeEnum == null) {
                throw new KDBizException("[mapping-upload] DimensionTypeEnum is not exist");
            }
            switch (typeEnum) {
                case DATABASE: {
                    // 第一步 取出excel中的基础资料编号
                    QFilter numberFilter = new QFilter("number", "in", columnData);
                    // 第二步 按维度类型过滤基础资料
                    QFilter typeFilter = FAFDimensionHelper.getDimensionTypeQFilter(BusinessDataServiceHelper.loadSingleFromCache(dimensionDTO.getPkId(), "pa_dimension"));
                    Map<String, Object> numberPkMap;
                    try {
                        // Collectors.toMap throws IllegalStateException on a repeated key, that
                        // is, when two records that pass both filters share a number.
                        numberPkMap = BusinessDataServiceHelper.loadFromCache(dimensionDTO.getBaseDataSourceNumber()
                                , "id,number", new QFilter[]{numberFilter, typeFilter})
                                .values().stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    } catch (IllegalStateException e) {
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>(8);
                        // The same query is run again to find the first repeated number, so the
                        // message names the dimension and that number.
                        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number", new QFilter[]{numberFilter, typeFilter}).values();
                        for (DynamicObject value : values) {
                            String number = value.getString("number");
                            if (numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        LOG.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 基础资料:" + e);
                        throw new KDBizException(String.format(ResManager.loadKDString("维度[%1$s]中编号[%2$s]不能确定数据的唯一性。", "BudgetFormPlugin_23", "macc-faf-formplugin"), dimensionDTO.getName(), duplicateNumber));
                    }
                    List<Object> entryData = columnData.stream()
                            .map(data -> {
                                if (StringUtils.isBlank(data)) return 0L;
                                return numberPkMap.getOrDefault(data, -1L);
                            })
                            .collect(Collectors.toList());
                    entryDataList.add(entryData);
                    break;
                }
                case ASSISTANTDATA: {
                    QFilter numberFilter = new QFilter("number", "in", columnData);
                    // Assistant data is limited to the dimension's own assistant data type group,
                    // so equal numbers in other groups do not clash.
                    QFilter groupFilter = new QFilter("group", "=", dimensionDTO.getAssistantDataTypeId());
                    Map<String, Object> numberPkMap;
                    try {
                        numberPkMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail"
                                , "id,number", new QFilter[]{numberFilter, groupFilter})
                                .values().stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    } catch (IllegalStateException e) {
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>(8);
                        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", "id,number", new QFilter[]{numberFilter, groupFilter}).values();
                        for (DynamicObject value : values) {
                            String number = value.getString("number");
                            if (numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        LOG.error("validateAndTransformRowData 辅助资料:" + e);
                        throw new KDBizException(String.format(ResManager.loadKDString("维度[%1$s]中编号[%2$s]不能确定数据的唯一性。", "BudgetFormPlugin_23", "macc-faf-formplugin"), dimensionDTO.getName(), duplicateNumber));
                    }
                    List<Object> entryData = columnData.stream()
                            .map(data -> {
                                if (StringUtils.isBlank(data)) return 0L;
                                return numberPkMap.getOrDefault(data, -1L);
                            })
                            .collect(Collectors.toList());
                    entryDataList.add(entryData);
                    break;
                }
                case OTHER:
                    // OTHER text is copied as it is, empty strings included.
                    entryDataList.add(new ArrayList<>(columnData));
                    break;
                case DENUMS:
                    // 枚举将显示值转换成枚举值
                    List<Object> columnDataInEnumSet = columnData.stream()
                            .map(enumValue -> {
                                // Reverse lookup from display title to key; when two keys share a
                                // title the first entry found wins, and a blank or unknown title
                                // gives "".
                                Optional<Map.Entry<String, String>> first = dimensionDTO.getEnumMap().entrySet().stream()
                                        .filter(entry -> entry.getValue().equals(enumValue))
                                        .findFirst();
                                return first.isPresent() ? first.get().getKey() : "";
                            })
                            .collect(Collectors.toList());
                    entryDataList.add(columnDataInEnumSet);
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "BudgetFormPlugin_14", "macc-faf-formplugin"));
            }
        }
        return entryDataList;
    }

    private AgentBudgetDataUploadDTO analyzeEntryColumnList(List<List<Object>> entryColumnList, List<AgentIndexBudgetDTO> allDimensionDTOs) {
        // Turns the per-dimension lists back into rows and hands each one to the DTO with its
        // Excel row number. i+4 is used because data starts at the fourth Excel row.
        AgentBudgetDataUploadDTO mappingDataUploadDTO = new AgentBudgetDataUploadDTO(allDimensionDTOs);
        if (!CollectionUtils.isEmpty(entryColumnList)) {
            // The row count is taken from the first list; the lists all have equal lengths because
            // handleExcelRowData adds one value per dimension for each row.
            int excelRowCount = entryColumnList.get(0).size();
            for (int i = 0; i < excelRowCount; i++) {
                List<Object> rowData = new ArrayList<>(allDimensionDTOs.size());
                for (int colIdx = 0; colIdx < allDimensionDTOs.size(); colIdx++) {
                    Object data = entryColumnList.get(colIdx).get(i);
                    rowData.add(data);
                }
                mappingDataUploadDTO.validateAndAddRowData(rowData, i + 4);
            }
            // No failed rows gives SUCCESS, even with zero data rows; only failures gives FAIL; a
            // mix, such as 2 passing rows and 1 failing, gives PARTIAL_SUCCESS. With no dimensions
            // at all, no status is set here.
            if (CollectionUtils.isEmpty(mappingDataUploadDTO.getFailedDataRows())) {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.SUCCESS);
            } else {
                if (CollectionUtils.isEmpty(mappingDataUploadDTO.getSuccessDataRows())) {
                    mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.FAIL);
                } else {
                    mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.PARTIAL_SUCCESS);
                }
            }
        }
        return mappingDataUploadDTO;
    }


    private void saveImportDataInSubPageEntry(AgentBudgetDataUploadDTO mappingDataUploadDTO) {
        // Each successful row is a list of values in dimension order, taken from the DTO's success
        // rows.
        List<List<Object>> entryDataList = mappingDataUploadDTO.getSuccessDataRows().stream().map(AgentBudgetDataUploadDTO.SuccessRowData::getSuccessDataRows).collect(Collectors.toList());
        IDataModel subPageModel = getSubPageModel();
        // Without a child page nothing is appended, yet the caller still shows the result form
        // with the parsed counts.
        if (Objects.isNull(subPageModel)) {
            return;
        }
        List<AgentIndexBudgetDTO> dimensionDTOS = mappingDataUploadDTO.getDimensionDTOS();
        // 往子页面的分录添加数据
        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        for (List<Object> objs : entryDataList) {
            // Imported rows are added after the existing child rows, and each value is set by
            // position on the field of the matching dimension.
            DynamicObject dynamicObject = currentSubPageEntryEntity.addNew();
            int i = 0;
            for (AgentIndexBudgetDTO dto : dimensionDTOS) {
                dynamicObject.set(dto.getFieldNumber(), objs.get(i));
                i++;
            }
        }
        //将上传好的通过json放在tag字段
        saveUploadChildEntryJson(subPageModel);
    }

    private void setVariationType() {
        // Replaces the variationtype combo items using the period's span, with the same rules and
        // the same test order as beforeImportData; nothing changes when no period is set.
        Object period = getModel().getValue("period");
        if (Objects.isNull(period)) {
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) period;
        Date startdate = dynamicObject.getDate("startdate");
        Date enddate = dynamicObject.getDate("enddate");
        // Each branch fills this list and installs it, so the previous combo items are always
        // replaced.
        List<ComboItem> comboItems = new ArrayList<>(3);
        ComboEdit defaultCombo = this.getView().getControl("variationtype");
        boolean sameMonth = DateUtil.isSameMonth(startdate, enddate);
        if (sameMonth) {
            setComboItem(Arrays.asList("1", "3"), comboItems);
            defaultCombo.setComboItems(comboItems);
            return;
        }
        boolean sameQuarter = DateUtil.isSameQuarter(startdate, enddate);
        if (sameQuarter) {
            setComboItem(Collections.singletonList("2"), comboItems);
            defaultCombo.setComboItems(comboItems);
            return;
        }
        boolean sameHalfYear1 = DateUtil.isSameHalfYear1(startdate, enddate);
        if (sameHalfYear1) {
            setComboItem(Collections.singletonList("1"), comboItems);
            defaultCombo.setComboItems(comboItems);
            return;
        }
        boolean sameHalfYear2 = DateUtil.isSameHalfYear2(startdate, enddate);
        if (sameHalfYear2) {
            setComboItem(Arrays.asList("1", "3"), comboItems);
            defaultCombo.setComboItems(comboItems);
            return;
        }
        setComboItem(Collections.singletonList("1"), comboItems);
        defaultCombo.setComboItems(comboItems);
    }

    /**
     * Builds one combo item per code, with a caption taken from VariationTypeEnum. requireNonNull
     * throws when a code has no enum entry.
     */
    private static void setComboItem(List<String> strings, List<ComboItem> comboItems) {
        for (String value : strings) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(value);
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(Objects.requireNonNull(VariationTypeEnum.getVariationTypeValue(value)).getName());
            comboItem.setCaption(localeString);
            comboItems.add(comboItem);
        }
    }

    /**
     * 将子页面分录转为json保存到dimensiondetail_tag字段
     */
    private boolean saveUploadChildEntryJson(IDataModel subPageModel) {
        // Rebuilds the tag JSON after an upload from the index's full dimension list;
        // saveChildEntryJson instead prefers the ids stored in dimensionids_tag. Each row becomes
        // a map keyed by dimension number in dimension order.
        DynamicObjectCollection entity = subPageModel.getEntryEntity(ENTRY_ENTITY);
        DynamicObject index = (DynamicObject) this.getModel().getValue("index");
        //获取指标所有维度
        List<AgentIndexBudgetDTO> dimDTOs = AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
        List<Map<String, Object>> result = new ArrayList<>(8);
        //获取每一条维度的信息存入mapList
        int i = 1;
        for (DynamicObject subPageEntryDynamicObject : entity) {
            Map<String, Object> dimJsonMap = new LinkedHashMap<>(8);
            for (AgentIndexBudgetDTO dimensionDTO : dimDTOs) {
                String number = dimensionDTO.getNumber();
                String fieldNumber = dimensionDTO.getFieldNumber();
                FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                        //基础资料
                    case ASSISTANTDATA: {
                        Object objValue = subPageEntryDynamicObject.get(fieldNumber);
                        // A loaded base record contributes its id; anything else, such as the raw
                        // id that saveImportDataInSubPageEntry just set, is stored as it is.
                        if (objValue instanceof DynamicObject) {
                            DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                            dimJsonMap.put(number, baseData != null ? baseData.get("id") : (Long) 0l);
                        } else {
                            dimJsonMap.put(number, objValue);
                        }
                        continue;
                    }
                    case OTHER:
                    case DENUMS: {
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        dimJsonMap.put(number, textValue);
                        // The "btarget" value must match regex or regexDecimals. The first row
                        // that fails stops the method with a tip naming that row, and the tag is
                        // left unchanged.
                        if (number.equals("btarget")) {
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(textValue);
                            Pattern pattern1 = Pattern.compile(regexDecimals);
                            Matcher matcher1 = pattern1.matcher(textValue);
                            if (!matcher.matches() && !matcher1.matches()) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("明细维度设置中第%d行，预算目标:支持百分数和小数，小数点后保留两位小数（不支持负数）。", "BudgetFormPlugin_24", "macc-faf-formplugin"), i));
                                return false;
                            }
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
            result.add(dimJsonMap);
            i++;
        }
        // An empty child entry leaves the previous tag value in place instead of writing an empty
        // list.
        if (!CollectionUtils.isEmpty(result)) {
            getModel().setValue("dimensiondetail_tag", SerializationUtils.toJsonString(result));
        }
        return true;
    }

    /**
     * 校验子页面分录并转为json保存到dimensiondetail_tag字段
     */
    private boolean saveChildEntryJson(IDataModel subPageModel) {
        // Checks every child row and serializes it into the tag before save; returning false means
        // a tip was already shown and the save must be cancelled.
        DynamicObjectCollection entity = subPageModel.getEntryEntity(ENTRY_ENTITY);
        DynamicObject index = (DynamicObject) this.getModel().getValue("index");
        Object dimensionids_tag = this.getModel().getValue("dimensionids_tag");
        Set<Long> dimensionids = null;
        // The dimension ids stored in dimensionids_tag come first; only when that field is empty
        // or absent are the index's current dimension ids used.
        if (Objects.nonNull(dimensionids_tag)) {
            String dimension = (String) dimensionids_tag;
            if (StringUtils.isNotEmpty(dimension)) {
                dimensionids = (Set<Long>) SerializationUtils.fromJsonString(dimension, Set.class);
            }
        }
        if (CollectionUtils.isEmpty(dimensionids)) {
            dimensionids = AgentIndexBudgetHelper.getIndexDimensionIds(index.getLong("id"));
        }
        // No dimensions means there is nothing to check, so save continues and the tag is left
        // untouched.
        if (CollectionUtils.isEmpty(dimensionids)) {
            return true;
        }
        //将维度id保存到字段
        this.getModel().setValue("dimensionids_tag", SerializationUtils.toJsonString(dimensionids));
        //获取指标所有维度
        List<AgentIndexBudgetDTO> dimDTOs = AgentIndexBudgetHelper.getDimensionInfoByIds(dimensionids);

        List<Map<String, Object>> result = new ArrayList<>(8);
        //获取每一条维度的信息存入mapList
        List<String> mapStr = new ArrayList<>(8);
        int i = 1;
        for (DynamicObject subPageEntryDynamicObject : entity) {
            Map<String, Object> dimJsonMap = new LinkedHashMap<>(8);
            // checkout holds the row's values without the budget target, and its JSON is the key
            // for duplicate detection. Two rows with equal dimensions but different targets
            // therefore count as the same row.
            Map<String, Object> checkout = new LinkedHashMap<>(8);
            //判断所有字段是否为空
            boolean allEmpty = true;
            for (AgentIndexBudgetDTO dimensionDTO : dimDTOs) {
                String number = dimensionDTO.getNumber();
                String fieldNumber = dimensionDTO.getFieldNumber();
                FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
                if (allEmpty) {
                    if (!fieldNumber.equals("btarget")) {
                        if (!Objects.isNull(subPageEntryDynamicObject.get(fieldNumber))) allEmpty = false;

                    }
                }
                switch (type) {
                    case DATABASE:
                        //基础资料
                    case ASSISTANTDATA: {
                        Object objValue = subPageEntryDynamicObject.get(fieldNumber);
                        if (objValue instanceof DynamicObject) {
                            DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                            // The base record's id is stored, or 0L when the getter gives null, in
                            // both the output map and the duplicate key.
                            dimJsonMap.put(number, baseData != null ? baseData.get("id") : (Long) 0l);
                            checkout.put(number, baseData != null ? baseData.get("id") : (Long) 0l);
                        } else {
                            dimJsonMap.put(number, objValue);
                            checkout.put(number, objValue);
                        }
                        continue;
                    }

                    case OTHER:
                    case DENUMS: {
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        dimJsonMap.put(number, textValue);
                        if (!number.equals("btarget")) {
                            checkout.put(number, textValue);
                        }
                        if (number.equals("btarget")) {
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(textValue);
                            Pattern pattern1 = Pattern.compile(regexDecimals);
                            Matcher matcher1 = pattern1.matcher(textValue);
                            // The budget target must match regex or regexDecimals; the tip gives
                            // the 1-based child row number.
                            if (!matcher.matches() && !matcher1.matches()) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("明细维度设置中第%d行，预算目标:支持百分数和小数，小数点后保留两位小数（不支持负数）。", "BudgetFormPlugin_24", "macc-faf-formplugin"), i));
                                return false;
                            }
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }

            if (allEmpty) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("明细维度设置中第%d行所有维度为空。", "BudgetFormPlugin_25", "macc-faf-formplugin"), i));
                return false;
            }
            String checkoutJson = SerializationUtils.toJsonString(checkout);
            // With rows 1 and 3 equal, indexOf returns 0 and the tip names rows 1 and 3. i matches
            // the row's position because every earlier row was accepted, since any rejection
            // returns at once.
            if (mapStr.contains(checkoutJson)) {
                int duplicateIndex = mapStr.indexOf(checkoutJson);
                // The two row numbers are passed to loadKDString, which fills them into the
                // localized text.
                getView().showTipNotification(ResManager.loadKDString("明细维度设置中第%1$s行和第%2$s行相同。", "BudgetFormPlugin_26", "macc-faf-formplugin", duplicateIndex + 1, i));
                return false;
            }
            mapStr.add(checkoutJson);
            result.add(dimJsonMap);
            i++;
        }
        // Rows are only written when at least one exists; an empty child entry keeps the old tag.
        if (!CollectionUtils.isEmpty(result)) {
            getModel().setValue("dimensiondetail_tag", SerializationUtils.toJsonString(result));
        }
        return true;
    }

    private void initMappingRelationShipSubPage() {
        // Closes any child page opened before, then opens "faf_indexbudgetchild" inside the
        // container. The new page id is cached before showForm so that getSubPageView can find it.
        shutHistorySubPage();
        // 在容器中打开明细维度子页面
        FormShowParameter subFormShowParameter = new FormShowParameter();
        subFormShowParameter.setFormId("faf_indexbudgetchild");
        subFormShowParameter.getOpenStyle().setTargetKey("flex_indexbudgetchild"); //设置弹窗的容器标识
        subFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer); //设置弹窗打开方式为InContainer
        getPageCache().put(SUB_PAGE_ID, subFormShowParameter.getPageId());
        this.getView().showForm(subFormShowParameter);
    }

    private void shutHistorySubPage(){
        // The cached id belongs to the child page opened last. The close action is sent to the
        // client so it removes the old child before the new one is shown.
        String subPageId = this.getPageCache().get(SUB_PAGE_ID);
        if (StringUtils.isNotBlank(subPageId)) {
            IFormView subView = this.getView().getView(subPageId);
            subView.close();
            this.getView().sendFormAction(subView);
        }
    }

    /**
     * Returns null when no child view is found for the cached page id; every caller checks for
     * null before use.
     */
    private IDataModel getSubPageModel() {
        IFormView view = this.getSubPageView();
        if (view == null) {
            return null;
        }
        return view.getModel();
    }

    private IFormView getSubPageView() {
        // Looks the child view up by the page id cached under SUB_PAGE_ID.
        return this.getView().getView(this.getPageCache().get(SUB_PAGE_ID));
    }


    private boolean checkSeletedIndex(){
        // Shows a tip and returns false when no index is chosen; download and upload both stop on
        // false.
        Object index = this.getModel().getValue("index");
        if(Objects.isNull(index)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择指标。", "BudgetFormPlugin_6", "macc-faf-formplugin"));
            return false;
        }
        return true;
    }
}
