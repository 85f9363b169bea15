<#-- a search that the code refused (ValidationException): its errors -->
${response.setStatus(400)}
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.or.invalid")>
<ul class="error">
<#list exception.errors as e><li>${action.getText("label.or.invalid." + e.type, e.type)?html}<#if e.param??> (${e.param?html}<#if e.input??>: ${e.input?html}</#if>)</#if></li></#list>
</ul>
<p><a href="javascript:history.back()">${action.getText("label.or.back")}</a></p>
</@l.page>
