package app.kgo.url

/**
 * A KgoUrl as handed out by KgoUrlCreator
 */
interface KgoUrlAlias : KgoUrl
