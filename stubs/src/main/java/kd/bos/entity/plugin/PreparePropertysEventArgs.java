// Stand-in for the Kingdee Cosmic platform's PreparePropertysEventArgs: the fields an op plug-in asks to be loaded.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
