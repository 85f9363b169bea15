<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.uga.QorgTree")>
<#assign g = action.root>
<ul><li><a href="${base}/UGA/Qgroup/view?qgroupId=${g.id}">${g.name?html}</a>
<#if g.childQgroups?has_content><ul><#list g.childQgroups as c><li><a href="${base}/UGA/Qgroup/view?qgroupId=${c.id}">${c.name?html}</a></li></#list></ul></#if>
</li></ul>
</@l.page>
