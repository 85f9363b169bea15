<#-- The offered tasks (dataOffered) or the allocated and team tasks (dataAllocated) as a table; ?mime=JSON gives them as JSON. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("menu.pe.Workitem")>
<@pe.workitemTable action.workitems/>
</@l.page>
