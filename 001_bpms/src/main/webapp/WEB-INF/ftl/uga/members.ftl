<#-- The members of a group being moved and of its subgroups: action.members, a multimap group -> users -->
<table>
<tr><th>${action.getText("label.Qgroup.Name")}</th><th>${action.getText("label.uga.Membership.list")}</th></tr>
<#list action.members.keySet() as g>
<tr><td>${g.name?html}</td><td><#list action.members.get(g) as u>${u.name?html}<#if u_has_next>, </#if></#list></td></tr>
</#list>
</table>
