<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign u = action.AQuser>
<@l.page title=u.name>
<p>${action.getText("label.Quser.Email")}: ${u.email?html}</p>
<p><a href="${base}/UGA/QuserEdit/edit?quserId=${u.id}">${action.getText("label.uga.Quser.edit")}</a>
| <a href="${base}/UGA/QuserPasswordEdit/edit?quserId=${u.id}">${action.getText("label.uga.Quser.password")}</a>
| <a href="${base}/UGA/Quser/list">${action.getText("label.uga.Quser.list")}</a></p>

<h2>${action.getText("label.uga.Membership.list")}</h2>
<form method="post" action="${base}/UGA/MembershipDelete/delete">
<input type="hidden" name="quserId" value="${u.id}">
<table>
<tr><th></th><th>${action.getText("label.Qgroup.Name")}</th><th>${action.getText("label.uga.Membership.Role")}</th><th></th></tr>
<#list u.findMemberships() as m>
<tr><td><input type="checkbox" name="membershipIds" value="${m.id}"></td>
<td><a href="${base}/UGA/Qgroup/view?qgroupId=${m.qgroup.id}">${m.qgroup.name?html}</a></td>
<td>${m.roleForView?html}</td><td><#if m.qgroup.primary>${action.getText("label.uga.Quser.primaryQgroup")}</#if></td></tr>
</#list>
</table>
<button type="submit">${action.getText("label.uga.Membership.delete")}</button>
<button type="submit" formaction="${base}/UGA/MembershipEdit/edit" name="leader" value="true">${action.getText("label.Membership.Role.Leader")}</button>
<button type="submit" formaction="${base}/UGA/MembershipEdit/edit" name="leader" value="false">${action.getText("label.Membership.Role.Null")}</button>
</form>

<#if u.qgroups?has_content>
<form method="post" action="${base}/UGA/Quser/updatePrimaryQgroup">
<input type="hidden" name="quserId" value="${u.id}">
<label>${action.getText("label.uga.Quser.primaryQgroup")}
<select name="primaryQgroupId"><#list u.qgroups as g><option value="${g.id}"<#if g.primary> selected</#if>>${g.name?html}</option></#list></select></label>
<button type="submit">${action.getText("label.uga.save")}</button>
</form>
</#if>

<form method="post" action="${base}/UGA/MembershipAdd/add">
<input type="hidden" name="quserId" value="${u.id}">
<label>${action.getText("label.uga.Qgroup.Id")} <input type="text" name="qgroupId"></label>
<label><input type="checkbox" name="role" value="_leader"> ${action.getText("label.Membership.Role.Leader")}</label>
<button type="submit">${action.getText("label.uga.Membership.add")}</button>
</form>

<h2>${action.getText("label.uga.Quser.delete")}</h2>
<form method="post" action="${base}/UGA/Quser/delete">
<input type="hidden" name="quserId" value="${u.id}">
<button type="submit">${action.getText("label.uga.Quser.delete")}</button>
</form>
</@l.page>
