<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("menu.pim.Workitem")>
<@or.menu "pim"/>
<@or.model/>
<h2>${action.getText("label.or.Workitem.quick")}</h2>
<@or.searchForm path="/PIM/Workitem/list" sorts=or.workitemSorts criteria=false><@or.workitemOptions/></@or.searchForm>
<h2>${action.getText("label.or.criteria")}</h2>
<@or.searchForm path="/PIM/Workitem/list" sorts=or.workitemSorts/>
<p><a href="${request.contextPath}/PIM/Workitem/listAllCsv?processModelInfoId=${action.processModelInfoId?c}">${action.getText("label.or.csvAll")}</a></p>
</@l.page>
