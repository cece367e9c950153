/*
 * Holds one notification's identity and display data: id, tag, package, key, main and sub text,
 * time and image URL. Equality and hashing rest on the id and package, with the key as an extra
 * check, so beans can be matched in collections.
 */
package com.ixtevan.clearnotification;

public class NotificationBean {
    int nId;
    String nTag;
    String nPkg;
    /**
     * Both texts start empty rather than null.
     */
    String mainText = "";
    String subText = "";
    long time;
    String imgUrl;
    String nKey;

    public String getnKey() {
        return nKey;
    }

    public void setnKey(String nKey) {
        this.nKey = nKey;
    }

    public int getnId() {
        return nId;
    }

    public void setnId(int nId) {
        this.nId = nId;
    }

    public String getnTag() {
        return nTag;
    }

    public void setnTag(String nTag) {
        this.nTag = nTag;
    }

    public String getnPkg() {
        return nPkg;
    }

    public void setnPkg(String nPkg) {
        this.nPkg = nPkg;
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }


    @Override
    public int hashCode() {

        // Combines only nId and nPkg, which equals always compares, so equal beans share a hash.
        // For example, nId 5 with a null package gives 31*(31+5) = 1116.
        int result = 1;
        result = 31 * result + nId;
        result = 31 * result + ((nPkg == null) ? 0 : nPkg.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NotificationBean)) {
            return false;
        }
        NotificationBean other = (NotificationBean) obj;
        // Requires the same id and the same non-empty package, so a bean without a package equals
        // only itself. A null nKey on this bean accepts any key on the other.
        return nId == other.nId
                && !CommonUtil.isNullOrEmpty(nPkg)
                && !CommonUtil.isNullOrEmpty(other.nPkg)
                && nPkg.equals(other.nPkg)
                &&(nKey == null || nKey.equals(other.nKey));
    }

}
