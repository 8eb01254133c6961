/*
 * Gson model for one category entry, parsed by getClasses from its JSON array.
 */
package cn.wg.app.tv.model;

public class VodClass {
    public int    type_id;
    public int    type_pid;
    public String type_name;
    public String type_sort;
    public String type_img;
}
