<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.ProcessData")>
<@or.menu "pim"/>
<@or.model/>
<#if action.processDataDefinitions?has_content>
<p>${action.getText("label.pim.ProcessData.searched")}: <#list action.processDataDefinitions as d>${d.name?html}<#if d_has_next>, </#if></#list></p>
</#if>
<@or.searchForm path="/PIM/ProcessData/list" sorts=or.processInstanceSorts hidden={"processModelInfoId": (action.processModelInfoId!-1)?c}/>
</@l.page>
