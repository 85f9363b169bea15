<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign g = action.qgroup>
<@l.page title=g.name>
<p>${action.getText("label.Quser.Email")}: ${(g.email!)?html}</p>
<#if g.parentQgroup??><p>${action.getText("label.Qgroup.Parent")}: <a href="${base}/UGA/Qgroup/view?qgroupId=${g.parentQgroup.id}">${g.parentQgroup.name?html}</a></p></#if>
<p><a href="${base}/UGA/QgroupEdit/edit?qgroupId=${g.id}">${action.getText("label.uga.Qgroup.edit")}</a>
<#if g.parentQgroup??>| <a href="${base}/UGA/QgroupParentEdit/edit?qgroupId=${g.id}">${action.getText("label.uga.Qgroup.move")}</a></#if>
| <a href="${base}/UGA/Qgroup/list">${action.getText("label.uga.Qgroup.list")}</a></p>

<#if g.childQgroups?has_content>
<h2>${action.getText("label.uga.Qgroup.children")}</h2>
<ul><#list g.childQgroups as c><li><a href="${base}/UGA/Qgroup/view?qgroupId=${c.id}">${c.name?html}</a></li></#list></ul>
</#if>

<h2>${action.getText("label.uga.Membership.list")}</h2>
<form method="post" action="${base}/UGA/MembershipDelete/delete">
<input type="hidden" name="qgroupId" value="${g.id}">
<table>
<tr><th></th><th>${action.getText("label.uga.Membership.Id")}</th><th>${action.getText("label.Quser.Name")}</th><th>${action.getText("label.Quser.Email")}</th><th>${action.getText("label.uga.Membership.Role")}</th></tr>
<#list g.findMembers() as m>
<tr><td><input type="checkbox" name="membershipIds" value="${m.id}"></td><td>${m.id}</td>
<td><a href="${base}/UGA/Quser/view?quserId=${m.quser.id}">${m.quser.name?html}</a></td><td>${m.quser.email?html}</td>
<td>${m.roleForView?html}</td></tr>
</#list>
</table>
<button type="submit">${action.getText("label.uga.Membership.delete")}</button>
<button type="submit" formaction="${base}/UGA/MembershipEdit/edit" name="leader" value="true">${action.getText("label.Membership.Role.Leader")}</button>
<button type="submit" formaction="${base}/UGA/MembershipEdit/edit" name="leader" value="false">${action.getText("label.Membership.Role.Null")}</button>
</form>

<form method="post" action="${base}/UGA/MembershipAdd/add">
<input type="hidden" name="qgroupId" value="${g.id}">
<label>${action.getText("label.uga.Membership.quserMailbox")?html} <input type="text" name="quserMailbox" placeholder="&quot;Name&quot; &lt;name@example.com&gt;"></label>
<label><input type="checkbox" name="role" value="_leader"> ${action.getText("label.Membership.Role.Leader")}</label>
<button type="submit">${action.getText("label.uga.Membership.add")}</button>
</form>

<#if g.parentQgroup??>
<h2>${action.getText("label.uga.Qgroup.delete")}</h2>
<form method="post" action="${base}/UGA/Qgroup/delete">
<input type="hidden" name="qgroupId" value="${g.id}">
<button type="submit">${action.getText("label.uga.Qgroup.delete")}</button>
</form>
</#if>
</@l.page>
