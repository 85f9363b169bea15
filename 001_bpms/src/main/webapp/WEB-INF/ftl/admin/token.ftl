<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.admin.Token")>
<#include "/WEB-INF/ftl/admin/menu.ftl">
<#if action.tokens?has_content>
<table>
  <tr><th>${action.getText("label.admin.Token.id")}</th><th>${action.getText("label.ProcessInstance.Id")}</th><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.Node.NodeNumber")}</th><th>${action.getText("label.admin.Token.startDatetime")}</th><th></th></tr>
<#list action.tokens as token>
  <tr>
    <td>${token.id?c}</td>
    <td>${token.processInstance.idForView?html}</td>
    <td>${(token.processInstance.processModelInfo.name!)?html}</td>
    <td>${(token.node.name!)?html}</td>
    <td><#if token.startDatetime??>${token.startDatetime?datetime}</#if></td>
    <td><form method="post" action="${base}/Admin/Token/execute"><input type="hidden" name="tokenId" value="${token.id?c}"><input type="hidden" name="nodeId" value="${token.node.id?c}"><button type="submit">${action.getText("label.admin.Token.execute")}</button></form></td>
  </tr>
</#list>
</table>
<#else>
<p>${action.getText("message.admin.Token.none")}</p>
</#if>
</@l.page>
