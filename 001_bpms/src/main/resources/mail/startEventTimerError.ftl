Subject: A process could not be started by its timer: ${(exception.node.name)!}

Start event: ${(exception.node.name)!}
<#list (exception.startEventError.entries)![] as error>
Error: ${error.key} ${error.detail}
</#list>
${(exception.message)!}
