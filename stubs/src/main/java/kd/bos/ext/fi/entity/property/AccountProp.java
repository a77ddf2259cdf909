// Stand-in for the Kingdee Cosmic platform's AccountProp (FI extension): a reference to accounts (bd_accountview),
// optionally shown with the account's full name.
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

public class AccountProp extends BasedataProp {

    private boolean displayFullname;

    public boolean isDisplayFullname() {
        return displayFullname;
    }

    public void setDisplayFullname(boolean displayFullname) {
        this.displayFullname = displayFullname;
    }
}
