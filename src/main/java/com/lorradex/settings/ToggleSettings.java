/*
 * Holds two integer flags, both starting at 1, that the setters overwrite, the boolean getters
 * treat as on only when equal to 1, and toJson copies into a JSON object.
 */
package com.lorradex.settings;

import org.json.JSONObject;

@com.lorradex.annotation.Marker(value = {0, 1, 85, 11})
public class ToggleSettings {
    public int primaryToggle = 1;
    public int secondaryToggle = 1;

    public void setPrimaryToggle(int i) {
        this.primaryToggle = i;
    }

    public void setSecondaryToggle(int i) {
        this.secondaryToggle = i;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // If a put throws, the exception is only logged and the object is returned with whatever
        // keys were already added.
        try {
            object.put("ah", this.primaryToggle);
            object.put("am", this.secondaryToggle);
        } catch (Exception e) {
            com.lorradex.log.LogUtil.log(e.toString());
        }
        return object;
    }

    public boolean isPrimaryToggle() {
        // Any value other than 1, such as 0 or 2, reads as false.
        return this.primaryToggle == 1;
    }

    public boolean isSecondaryToggle() {
        return this.secondaryToggle == 1;
    }
}
