// 宿主平台（kd.bos）的替身：分录行集合
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String entryName;

    public DynamicObjectCollection(String entryName) {
        this.entryName = entryName;
    }

    /** 新增一行，行号 seq 从1开始 */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entryName));
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
