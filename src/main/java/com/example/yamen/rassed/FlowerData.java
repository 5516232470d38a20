package com.example.yamen.rassed;

/**
 * A file offered by the photo and video pickers, and whether the user ticked it.
 */
public class FlowerData {
    private String path;
    private boolean checked;

    public FlowerData(String path, boolean checked) {
        this.path = path;
        this.checked = checked;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
