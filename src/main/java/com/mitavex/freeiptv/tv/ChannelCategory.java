/*
 * Holds one channel category's numeric id, name and image, read from the category JSON. Categories
 * are ordered by name so a list of them can be sorted alphabetically with Collections.sort.
 */
package com.mitavex.freeiptv.tv;

public class ChannelCategory implements Comparable  {

    private int categoryId;
    private String categoryImage;
    private String categoryName;

    /**
     * @return The categoryId
     */
    public int getCategoryId() {
        return categoryId;
    }

    /**
     * @param categoryId The cid
     */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * @return The categoryName
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * @param categoryName The categoryName
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
    /**
     *
     * @param categoryImage
     * The categoryImage
     */
    public void setCategoryImage(String categoryImage) {
        this.categoryImage = categoryImage;
    }

    /**
     * Compares by name with String.compareTo, which is case-sensitive, so "Zee" sorts before
     * "indian". When either name is null, or both are equal, the result is 0. Passing an object
     * that is not a ChannelCategory throws ClassCastException.
     */
    @Override
    public int compareTo(Object arg0) {

        ChannelCategory c = (ChannelCategory)arg0;
        if(this.getCategoryName() != null && c.getCategoryName() != null) {
            if(!this.getCategoryName().equals(c.getCategoryName())) {

                return this.categoryName.compareTo(c.getCategoryName());
            }
        }
        return 0;
    }
}
