/*
 * Holds a category name and orders two categories by comparing their names.
 */
package com.syvitra.tv;

public class Category  {
    public String name;

    public int compare(Category lhs, Category rhs) {
        return lhs.name.compareTo(rhs.name);
    }
}
