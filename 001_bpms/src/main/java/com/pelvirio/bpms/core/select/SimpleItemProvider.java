/*
 * Maps each configured item by its value, keeping list order.
 */
package com.pelvirio.bpms.core.select;

import com.pelvirio.bpms.core.model.processdata.SimpleSelectDetail;

import java.util.LinkedHashMap;

import org.springframework.stereotype.Component;

@Component
public class SimpleItemProvider extends AbstractItemProvider<SimpleSelectDetail> {

    @Override
    public LinkedHashMap<String, Item> findItems(SimpleSelectDetail selectDetail, Long processInstanceId) {
        LinkedHashMap<String, Item> items = new LinkedHashMap<String, Item>();

        for (Item item : selectDetail.getItemList()) {
            // A later item with an equal value replaces the earlier one but keeps its position.
            items.put(item.getValue(), item);
        }

        return items;
    }
}
