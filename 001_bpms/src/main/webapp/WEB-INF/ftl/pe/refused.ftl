<#-- A refused operation: the licence or the quota does not allow a start or an upload (LicenseException), or the task or process is
     no longer in a state for it (ObjectIllegalStateException). -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign licence = (exception.errorCode)??>
<@l.page title=action.getText("label.pe.refused")>
<#if licence>
<p class="error" id="refused">${action.getText("message.pe.error." + exception.type)}</p>
<#if exception.message??><p class="detail">${exception.message?html}</p></#if>
<#else>
<p class="error" id="refused">${action.getText("message.pe.Workitem.Form.ObjectIllegalStateException")}</p>
</#if>
<p><a href="${pe.base}${pe.ns}/Workitem/list">${action.getText("menu.pe.Workitem")}</a></p>
</@l.page>
