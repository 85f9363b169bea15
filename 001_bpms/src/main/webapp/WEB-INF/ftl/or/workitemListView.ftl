<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.or.Workitem")>
<@or.menu "or"/>
<@or.model/>
<h2>${action.getText("label.or.Workitem.quick")}</h2>
<@or.searchForm path="/OR/Workitem/list" sorts=or.workitemSorts criteria=false exports={"label.or.csv": "/OR/Workitem/listCsv", "label.or.csvUtf16": "/OR/Workitem/listCsvUtf16"}><@or.workitemOptions/></@or.searchForm>
<h2>${action.getText("label.or.criteria")}</h2>
<@or.searchForm path="/OR/Workitem/list" sorts=or.workitemSorts exports={"label.or.csv": "/OR/Workitem/listCsv", "label.or.csvUtf16": "/OR/Workitem/listCsvUtf16"}/>
<p><a href="${request.contextPath}/OR/Workitem/listAllCsv?processModelInfoId=${action.processModelInfoId?c}">${action.getText("label.or.csvAll")}</a></p>
</@l.page>
