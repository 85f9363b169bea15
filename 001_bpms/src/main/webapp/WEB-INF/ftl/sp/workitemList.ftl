<#-- Smartphone: the offered (accept one) or the allocated tasks (open its form). -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("menu.pe.Workitem")>
<ul class="workitems">
<#list action.workitems as w>
  <li class="workitem" data-id="${w.id?c}"><a href="${pe.base}/SP/PE/<#if w.state.name() == "OFFERED">Workitem/accept<#else>WorkitemForm/view</#if>?workitemId=${w.id?c}">${w.nodeName?html}</a>
    ${(w.processInstanceTitle!)?html} (${w.processModelInfoName?html}) <#if w.timeLimitDatetime??>${action.getText("label.Workitem.TimeLimitDatetime")} ${w.timeLimitDatetime?string("yyyy-MM-dd HH:mm")}</#if></li>
</#list>
</ul>
<p><a href="${pe.base}/SP/PE/Workitem/list">${action.getText("menu.pe.Workitem")}</a></p>
</@l.page>
