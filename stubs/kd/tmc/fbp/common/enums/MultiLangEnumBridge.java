// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: gives the description itself.
package kd.tmc.fbp.common.enums;

public class MultiLangEnumBridge {

    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
