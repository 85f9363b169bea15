<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.ProcessData")>
<@or.menu "pim"/>
<@or.model/>
<@or.searchForm path="/PIM/ProcessData/list" sorts=or.processInstanceSorts hidden={"processModelInfoId": (action.processModelInfoId!-1)?c}/>
<#if action.processInstances??>
<@or.pager path="/PIM/ProcessData/list" count=action.count/>
<@or.processInstances list=action.processInstances pim=true/>
</#if>
</@l.page>
