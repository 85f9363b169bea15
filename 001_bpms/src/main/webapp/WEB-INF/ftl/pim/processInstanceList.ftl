<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.ProcessInstance")>
<@or.menu "pim"/>
<@or.searchForm path="/PIM/ProcessInstance/list" sorts=or.processInstanceSorts exports={"label.or.csv": "/PIM/ProcessInstance/listCsv"}/>
<#if action.processInstances??>
<@or.pager path="/PIM/ProcessInstance/list" count=action.count/>
<@or.processInstances list=action.processInstances pim=true/>
</#if>
</@l.page>
