<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.or.ProcessInstance")>
<@or.menu "or"/>
<@or.model/>
<@or.searchForm path="/OR/ProcessInstance/list" sorts=or.processInstanceSorts exports={"label.or.csv": "/OR/ProcessInstance/listCsv", "label.or.csvUtf16": "/OR/ProcessInstance/listCsvUtf16"}/>
<p><a href="${request.contextPath}/OR/ProcessInstance/listAllCsv?processModelInfoId=${action.processModelInfoId?c}">${action.getText("label.or.csvAll")}</a></p>
</@l.page>
