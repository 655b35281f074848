package org.ixvoro.slideshow.save;

/**
 * One entry of the share screen's list: icon, label and a number naming the action.
 */
public class ShareSettingBean {
    private int imageResource;
    private int itemName;
    private int id;

    public ShareSettingBean(int imageResource, int itemName, int id) {
        this.imageResource = imageResource;
        this.itemName = itemName;
        this.id = id;
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getItemName() {
        return itemName;
    }
}
