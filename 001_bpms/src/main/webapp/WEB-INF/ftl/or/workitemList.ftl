<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.or.Workitem")>
<@or.menu "or"/>
<@or.searchForm path="/OR/Workitem/list" sorts=or.workitemSorts exports={"label.or.csv": "/OR/Workitem/listCsv", "label.or.csvUtf16": "/OR/Workitem/listCsvUtf16"}/>
<#if action.workitems??>
<@or.pager path="/OR/Workitem/list" count=action.count/>
<@or.workitems action.workitems/>
</#if>
</@l.page>
