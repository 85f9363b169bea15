<#-- SystemLog/data and ProcessLog/data: a page of entries and the count of all -->
<#assign model = action.class.simpleName?replace("Action", "")>
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin." + model)>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#include "/WEB-INF/ftl/admin/logForm.ftl">
<p>${action.getText("message.admin.Log.count", [action.logCount?c])}</p>
<table class="log">
  <tr><th>${action.getText("label.admin.Log.datetime")}</th><th>${action.getText("label.admin.Log.quser")}</th><th>${action.getText("label.admin.Log.message")}</th><#if model == "ProcessLog"><th>${action.getText("label.ProcessInstance.Id")}</th><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.Activity.Name")}</th></#if></tr>
<#list action.log as entry>
  <tr>
    <td>${entry.datetime?datetime}</td>
    <td>${(entry.quserName!)?html}</td>
    <td>${(entry.message!)?html}</td>
<#if model == "ProcessLog">
    <td>${(entry.processInstanceIdForView!)?html}</td>
    <td>${(entry.processModelName!)?html}</td>
    <td>${(entry.nodeName!)?html}</td>
</#if>
  </tr>
</#list>
</table>
</@l.page>
