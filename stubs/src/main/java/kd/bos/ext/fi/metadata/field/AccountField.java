// Stand-in for the Kingdee Cosmic platform's AccountField (FI extension): an account reference field definition
// (bd_accountview), optionally shown with the account's full name.
package kd.bos.ext.fi.metadata.field;

import kd.bos.metadata.entity.businessfield.BasedataField;

public class AccountField extends BasedataField {

    private boolean displayFullname;

    public AccountField() {
        setBaseEntityId("bd_accountview");
    }

    public boolean isDisplayFullname() {
        return displayFullname;
    }

    public void setDisplayFullname(boolean displayFullname) {
        this.displayFullname = displayFullname;
    }
}
