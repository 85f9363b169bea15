<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.Workitem")>
<@or.menu "pim"/>
<@or.searchForm path="/PIM/Workitem/list" sorts=or.workitemSorts/>
<#if action.workitems??>
<@or.pager path="/PIM/Workitem/list" count=action.count/>
<@or.workitems list=action.workitems pim=true/>
</#if>
</@l.page>
