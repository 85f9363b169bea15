<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<@l.page title=action.getText("label.pim.Workitem.reallocate")>
<@or.menu "pim"/>
<p class="warning">${action.getText("message.pim.Workitem.reallocate.confirm")}</p>
<ul><#list action.workitemList as w><li class="workitem">${((w.activity.node.name)!"")?html}: ${(w.allocatedQuserName!)?html} (${w.state?html})</li></#list></ul>
<form method="post" action="${request.contextPath}/PIM/Workitem/reallocate">
<input type="hidden" name="workitemId" value="${action.workitemId?c}">
<input type="hidden" name="membershipId" value="${action.membershipId?c}">
<input type="hidden" name="multi" value="true">
<input type="submit" value="${action.getText("label.pim.Workitem.reallocate")}">
<a href="${request.contextPath}/PIM/ProcessInstance/view?processInstanceId=${action.processInstance.id?c}">${action.getText("label.or.back")}</a>
</form>
</@l.page>
