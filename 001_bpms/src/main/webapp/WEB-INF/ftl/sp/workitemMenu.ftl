<#-- Smartphone: my tasks, counted: offered, allocated, finished this and last month. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign s = action.getStatistics()>
<@l.page title=action.getText("menu.pe.Workitem")>
<ul class="menu">
  <li><a href="${pe.base}/SP/PE/Workitem/listOffered">${action.getText("label.pe.Workitem.offered")}</a> <span id="offered">${s.offered?c}</span></li>
  <li><a href="${pe.base}/SP/PE/Workitem/listAllocated">${action.getText("label.pe.Workitem.allocated")}</a> <span id="allocated">${s.allocated?c}</span></li>
  <li>${action.getText("label.pe.Workitem.endedInThisMonth")} <span id="endedInThisMonth">${s.endedInThisMonth?c}</span></li>
  <li>${action.getText("label.pe.Workitem.endedInLastMonth")} <span id="endedInLastMonth">${s.endedInLastMonth?c}</span></li>
</ul>
<p><a href="${pe.base}/SP/PE/ProcessModel/list">${action.getText("menu.pe")}</a></p>
</@l.page>
