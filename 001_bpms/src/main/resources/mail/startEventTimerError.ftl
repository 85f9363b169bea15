Subject: A process could not be started by its timer: ${(exception.node.name)!}

Start event: ${(exception.node.name)!}
Error: ${(exception.startEventError)!}
${(exception.message)!}
