// Stand-in for the Kingdee platform's BasedataEntityType: the type of a base data entity, with its number and name
// properties (number, name unless the host sets others) and the controllers its F7 list applies.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

public class BasedataEntityType extends MainEntityType {

    private String numberProperty = "number";

    private String nameProperty = "name";

    private String customControllerProperty;

    private List<Plugin> basedataControllersProp = new ArrayList<>();

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    /** The class name of the custom controller of the F7 list, or null. */
    public String getCustomControllerProperty() {
        return customControllerProperty;
    }

    public void setCustomControllerProperty(String customControllerProperty) {
        this.customControllerProperty = customControllerProperty;
    }

    public void setBasedataControllersProp(List<Plugin> basedataControllersProp) {
        this.basedataControllersProp = basedataControllersProp;
    }
}
