/*
 * Looks up selectable items for a process data definition and streams them back as UTF-8 XML. list
 * resolves the definition, failing when it does not exist, and asks ItemProviderFinder for items
 * using the definition's detail, the process instance id and the query. getInputStream marshals
 * whatever list stored, so it must be read after list has run.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.pelvirio.bpms.archiver.ItemListJaxbParser;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.core.select.ItemList;
import com.pelvirio.bpms.core.select.ItemProviderFinder;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ItemAction extends ActionSupport {
    private Long processDataDefinitionId;
    private Long processInstanceId;
    private String query;

    @Autowired private ProcessDataDefinitionDao processDataDefinitionDao;
    @Autowired private ItemProviderFinder itemProviderFinder;
    @Autowired private ItemListJaxbParser itemListJaxbParser;
    private LinkedHashMap<String, Item> items;

    public String list() {
        ProcessDataDefinition definition = processDataDefinitionDao.findOrException(processDataDefinitionId);
        items = itemProviderFinder.findItems(definition.getDetail(), processInstanceId, query);
        return SUCCESS;
    }

    /**
     * No items, or a null map, yields an empty ItemList, so the response is still an XML document.
     * Marshalling and encoding failures are rethrown as IOError, an unchecked error, because this
     * getter declares no exceptions.
     */
    public InputStream getInputStream() {
        String xml = "";
        ItemList list = new ItemList();
        if (MapUtils.isNotEmpty(items)) {
            list.addAll(items.values());
        }
        try {
            xml = itemListJaxbParser.marshal(list);
        } catch (ParseException e) {
            throw new IOError(e);
        }

        try {
            return new ByteArrayInputStream(xml.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IOError(e);
        }
    }

    public void setProcessDataDefinitionId(Long processDataDefinitionId) {
        this.processDataDefinitionId = processDataDefinitionId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
