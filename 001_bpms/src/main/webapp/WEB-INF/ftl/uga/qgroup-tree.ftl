<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#macro tree g><li><a href="${base}/UGA/Qgroup/view?qgroupId=${g.id}">${g.name?html}</a>
<#if g.childQgroups?has_content><ul><#list g.childQgroups as c><@tree c/></#list></ul></#if>
</li></#macro>
<@l.page title=action.getText("label.uga.QorgTree")>
<ul><@tree action.qgroup/></ul>
</@l.page>
