ja h2
