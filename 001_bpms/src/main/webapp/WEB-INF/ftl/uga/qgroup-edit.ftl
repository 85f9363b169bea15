<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign editing = action.qgroupId??>
<@l.page title=action.getText(editing?string("label.uga.Qgroup.edit", "label.uga.Qgroup.add"))>
<form method="post" action="${base}/UGA/QgroupEdit/${editing?string("update", "add")}">
<#if editing><input type="hidden" name="qgroupId" value="${action.qgroupId}"></#if>
<p><label>${action.getText("label.Qgroup.Name")} <input type="text" name="name" value="${(action.name!)?html}"></label></p>
<p><label>${action.getText("label.Quser.Email")} <input type="text" name="email" value="${(action.email!)?html}"></label></p>
<#if !editing || (action.qgroup.parentQgroup)??>
<p><label>${action.getText("label.Qgroup.Parent")}
<select name="parentQgroupId"><#list action.qgroups as p><option value="${p.id}"<#if action.parentQgroupId?? && action.parentQgroupId == p.id> selected</#if>>${p.name?html}</option></#list></select></label></p>
</#if>
<button type="submit">${action.getText("label.uga.save")}</button>
</form>
<p><a href="${base}/UGA/<#if editing>Qgroup/view?qgroupId=${action.qgroupId}<#else>Qgroup/list</#if>">${action.getText("label.uga.cancel")}</a></p>
</@l.page>
