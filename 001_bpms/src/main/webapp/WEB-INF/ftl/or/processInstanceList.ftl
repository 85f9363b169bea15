<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.or.ProcessInstance")>
<@or.menu "or"/>
<@or.model/>
<@or.searchForm path="/OR/ProcessInstance/list" sorts=or.processInstanceSorts exports={"label.or.csv": "/OR/ProcessInstance/listCsv", "label.or.csvUtf16": "/OR/ProcessInstance/listCsvUtf16"}/>
<#if action.processInstances??>
<@or.pager path="/OR/ProcessInstance/list" count=action.count/>
<@or.processInstances action.processInstances/>
</#if>
</@l.page>
