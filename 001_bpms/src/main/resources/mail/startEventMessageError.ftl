Subject: A process could not be started by a message: ${(exception.node.name)!}

Start event: ${(exception.node.name)!}
<#list (exception.startEventError.entries)![] as error>
Error: ${error.key} ${error.detail}
</#list>
${(exception.message)!}
