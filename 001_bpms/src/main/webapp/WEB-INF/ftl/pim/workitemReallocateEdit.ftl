<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<#assign w = action.workitem>
<@l.page title=action.getText("label.pim.Workitem.reallocate")>
<@or.menu "pim"/>
<table class="view">
<tr><th>${action.getText("label.ProcessInstance.Id")}</th><td><a href="${request.contextPath}/PIM/ProcessInstance/view?processInstanceId=${w.processInstance.id?c}">${w.processInstance.idForView?html}</a> ${(w.processInstance.title!)?html}</td></tr>
<tr><th>${action.getText("label.Activity.Name")}</th><td>${((w.activity.node.name)!"")?html}</td></tr>
<tr><th>${action.getText("label.Workitem.State")}</th><td>${w.state?html}</td></tr>
<tr><th>${action.getText("label.Workitem.AllocatedQuser")}</th><td>${(w.allocatedQuserName!)?html} ${(w.allocatedQgroupName!)?html}</td></tr>
</table>
<form method="post" action="${request.contextPath}/PIM/Workitem/reallocate">
<input type="hidden" name="workitemId" value="${w.id?c}">
<p><label>${action.getText("label.pim.Workitem.reallocate.to")} <select name="membershipId"><option value=""></option>
<#list action.qbpmContext.findQgroups() as g><#list g.findMembers() as m><option value="${m.id?c}">${m.quser.name?html} (${g.name?html})</option></#list></#list>
</select></label></p>
<p><label><input type="checkbox" name="multi" value="true"> ${action.getText("label.pim.Workitem.reallocate.multi")}</label></p>
<p><input type="submit" value="${action.getText("label.pim.Workitem.reallocate")}"></p>
</form>
</@l.page>
