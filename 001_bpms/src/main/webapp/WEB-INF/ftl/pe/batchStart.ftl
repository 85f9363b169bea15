<#-- The result of starting several processes at once: the new tasks, and the starts that failed with their error. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("label.pe.ProcessInstance.batchStart")>
<ul>
<#list action.results as r>
<#if r.success>
  <li class="started"><a href="${pe.base}/PE/WorkitemForm/view?workitemId=${r.workitemId?c}">${(r.workitem.processInstanceTitle!r.workitem.nodeName!"")?html} ${r.workitemId?c}</a></li>
<#else>
  <li class="failed">${action.getText("message.pe.ProcessInstance.batchStart.failed", [action.getText("message.pe.error." + r.error.type)])}</li>
</#if>
</#list>
</ul>
<p><a href="${pe.base}/PE/ProcessModel/listView">${action.getText("menu.pe")}</a></p>
</@l.page>
