<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign info = action.processModelInfo>
<@l.page title=action.getText("label.pmm.ProcessAuthority") + " - " + info.name>
<table id="processAuthorities">
<tr><th>${action.getText("label.pmm.ProcessAuthority.type")}</th><th>${action.getText("label.pmm.ProcessAuthority.target")}</th><th></th></tr>
<#list action.processAuthorities as a>
<tr><td>${action.getText(a.authority.messageKey())}</td><td>${a.targetForView?html}</td>
<td><form method="post" action="${base}/PMM/ProcessAuthority/delete"><input type="hidden" name="processAuthorityId" value="${a.id?c}"><input type="submit" value="${action.getText("label.pmm.delete")}"></form></td></tr>
</#list>
</table>
<h2>${action.getText("label.pmm.ProcessAuthority.users")}</h2>
<ul id="authorizedQusers">
<#list action.authorizedQusers.entrySet() as e>
<li>${action.getText(e.key.messageKey())}: <#list e.value as u>${u.name?html}<#if u_has_next>, </#if></#list></li>
</#list>
</ul>
<p><a href="${base}/PMM/ProcessAuthority/input?processModelInfoId=${info.id?c}">${action.getText("label.pmm.ProcessAuthority.add")}</a>
 | <a href="${base}/PMM/ProcessModel/view?processModelInfoId=${info.id?c}">${action.getText("label.pmm.back")}</a></p>
</@l.page>
