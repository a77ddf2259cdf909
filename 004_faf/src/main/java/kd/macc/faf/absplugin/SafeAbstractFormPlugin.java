/*
 * A bill plugin base that forwards form events to matching ...Safe hooks, which are empty by
 * default, for subclasses to override. Most handlers run their hook through safeCall. An exception
 * raised inside such a hook is then shown on the view as a notification through ViewHelper instead
 * of leaving the event handler.
 */
package kd.macc.faf.absplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.macc.faf.bservice.helper.ViewHelper;

public class SafeAbstractFormPlugin extends AbstractBillPlugIn {


	@Override
	public void onGetControl(OnGetControlArgs e) {
		safeCall(()->onGetControlSafe(e));
	}

	/**
	 * Subclasses override these hooks instead of the event methods so that their code gets the
	 * exception handling.
	 */
	public void onGetControlSafe(OnGetControlArgs e) {
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		safeCall(()->afterCreateNewDataSafe(e));
	}

	public void afterCreateNewDataSafe(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
		afterBindDataSafe(e);
	}

	public void afterBindDataSafe(EventObject e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		safeCall(()->propertyChangedSafe(e));
	}

	public void propertyChangedSafe(PropertyChangedArgs e) {
	}

	@Override
	public void click(EventObject evt) {
		safeCall(()->clickSafe(evt));
	}

	public void clickSafe(EventObject evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		safeCall(()->itemClickSafe(evt));
	}

	public void itemClickSafe(ItemClickEvent evt) {
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
		safeCall(()->beforeItemClickSafe(evt));
	}

	public void beforeItemClickSafe(BeforeItemClickEvent evt) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		safeCall(()->closedCallBackSafe(e));
	}

	public void closedCallBackSafe(ClosedCallBackEvent e) {
	}

	/**
	 * Catches Exception, not Throwable, so Errors thrown by the hook still propagate. After a
	 * caught exception the handler returns normally.
	 */
	public void safeCall(Runnable runnable) {
		try {
			runnable.run();
		} catch (Exception ex) {
			ViewHelper.showNotification(getView(), "", ex);
		}
	}

}
