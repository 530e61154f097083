/*
 * Synchronises the checked-out branch of a JGit repository with its remote through fetch, pull and
 * push. Each public operation starts from target(), which reads the branch, remote, upstream and
 * credentials fresh from the repository config. pull calls fetch first, then merges or rebases
 * onto the tracking ref. Network errors from fetch and push pass through transport(), and merge or
 * rebase outcomes become either a user message or a VcsException carrying a code and an HTTP-style
 * status. When credentials carry a URL, fetch and push use that URL instead of the remote name, so
 * push updates the tracking ref itself.
 */
package com.altatix.vcs

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.MergeCommand
import org.eclipse.jgit.api.MergeResult
import org.eclipse.jgit.api.MergeResult.MergeStatus
import org.eclipse.jgit.api.RebaseResult
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.eclipse.jgit.api.errors.GitAPIException
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.transport.CredentialsProvider
import org.eclipse.jgit.transport.RefSpec
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

class VcsSync(
    private val vcs: VcsRepository,
    private val credentials: VcsCredentials,
) {
    private val repository: Repository = vcs.repository
    private val git: Git = vcs.git

    /**
     * Returns null when HEAD is detached or no remote is configured. When branch.<name>.merge is
     * unset, the remote branch falls back to the local name and upstreamSet is false. For example,
     * "main" with merge "refs/heads/trunk" gives remoteBranch "trunk" and upstreamSet true.
     */
    fun target(): Target? {
        val branch = vcs.branch() ?: return null
        val remote = vcs.remoteName() ?: return null
        val merge = repository.config.getString("branch", branch, "merge")
            ?.removePrefix("refs/heads/")
        val url = vcs.remoteUrl(remote)
        val access = credentials.access(url)
        // Credentials from access take precedence. Without them, an http(s) URL is named directly,
        // and any other URL is taken to be SSH. No URL at all leaves via null.
        val via = when {
            access != null -> "HTTPS with ${access.source}"
            url != null && url.startsWith("http") -> "HTTPS to $url"
            url != null -> "SSH with your keys and ssh-agent"
            else -> null
        }
        return Target(branch, remote, merge ?: branch, merge != null, access, via)
    }

    /**
     * Snapshot of where sync goes: remoteBranch is the upstream name or the local branch name, and
     * access is non-null only when credentials apply to the remote URL.
     */
    data class Target(
        val branch: String,
        val remote: String,
        val remoteBranch: String,
        val upstreamSet: Boolean,
        val access: VcsAccess?,
        val via: String?,
    )

    fun fetch(): String {
        /**
         * With a detached HEAD, target() is null, but fetching still works if a remote exists.
         * This fallback builds a partial Target with empty branch names. Only a missing remote
         * ends in NO_REMOTE (409).
         */
        val target = target() ?: vcs.remoteName()?.let {
            Target(vcs.branch() ?: "", it, "", false, credentials.access(vcs.remoteUrl(it)), null)
        } ?: throw VcsException("NO_REMOTE", "This repository has no remote to fetch from.", 409)
        transport("fetch") {
            git.fetch().apply {
                setRemote(target.access?.url ?: target.remote)
                // fetching by URL: map the remote's branches onto its tracking refs
                if (target.access != null) {
                    // The leading + lets tracking refs move even when the remote history was
                    // rewritten.
                    setRefSpecs(RefSpec("+refs/heads/*:refs/remotes/${target.remote}/*"))
                }
                target.access?.let { setCredentialsProvider(provider(it)) }
            }.call()
        }
        return "Fetched ${target.remote}"
    }

    fun pull(): String {
        val target = target() ?: throw VcsException(
            "PULL_DETACHED", "HEAD is detached or there is no remote: nothing to pull into.", 409,
        )
        // Without a recorded upstream, remoteBranch is only a guess from the local name, so
        // pulling is refused.
        if (!target.upstreamSet) {
            throw VcsException(
                "PULL_NO_UPSTREAM",
                "${target.branch} tracks no remote branch yet. Push it once to set one.",
                409,
            )
        }
        // Any state other than SAFE means a merge, rebase or similar operation is still in
        // progress, and pulling on top of it is refused.
        if (repository.repositoryState != RepositoryState.SAFE) {
            throw VcsException(
                "PULL_BUSY", "Finish the ${VcsRepository.stateName(repository.repositoryState)} first.", 409,
            )
        }
        // Fetch first so the tracking ref resolved next reflects the remote as it is now.
        fetch()
        val upstream = repository.resolve("refs/remotes/${target.remote}/${target.remoteBranch}")
            ?: throw VcsException(
                "PULL_NO_BRANCH", "${target.remote} has no branch ${target.remoteBranch}.", 404,
            )
        // branch.<name>.rebase wins over pull.rebase
        val rebase = repository.config.getString("branch", target.branch, "rebase")
            ?.let { it == "true" || it == "merges" || it == "interactive" }
            ?: repository.config.getBoolean("pull", null, "rebase", false)
        val from = "${target.remote}/${target.remoteBranch}"
        return try {
            // rebase is true when branch.<name>.rebase is "true", "merges" or "interactive". Any
            // other value there, such as "false", means merge. pull.rebase (default false) is read
            // only when the branch setting is absent.
            if (rebase) {
                rebased(git.rebase().setUpstream(upstream).call(), from)
            } else {
                // FF mode fast-forwards when it can; otherwise it creates a merge commit with this
                // message.
                merged(
                    git.merge().include(from, upstream)
                        .setFastForward(MergeCommand.FastForwardMode.FF)
                        .setMessage("Merge branch '${target.remoteBranch}' of ${target.remote} into ${target.branch}")
                        .call(),
                    from,
                )
            }
        } catch (error: CheckoutConflictException) {
            // Local uncommitted changes block checkout; the conflicting paths are reported as a
            // PULL_DIRTY error.
            throw dirty(error.conflictingPaths)
        } catch (error: GitAPIException) {
            throw VcsFailures.plain("PULL_FAILED", "The pull did not finish. The log has the details.", error)
        }
    }

    /**
     * CONFLICTING returns a message instead of throwing, leaving the repository mid-merge for the
     * user to resolve. Three conflicts read "with 3 conflicts to resolve", one reads "1 conflict".
     */
    private fun merged(result: MergeResult, from: String): String = when (result.mergeStatus) {
        MergeStatus.ALREADY_UP_TO_DATE -> "Already up to date with $from"
        MergeStatus.FAST_FORWARD, MergeStatus.FAST_FORWARD_SQUASHED -> "Updated to $from"
        MergeStatus.MERGED, MergeStatus.MERGED_SQUASHED -> "Merged $from"
        MergeStatus.CONFLICTING -> "Merged $from with ${result.conflicts.size} conflict" +
            "${if (result.conflicts.size == 1) "" else "s"} to resolve"
        // Failing paths are preferred, then checkout conflicts, then an empty list.
        MergeStatus.FAILED, MergeStatus.CHECKOUT_CONFLICT ->
            throw dirty(result.failingPaths?.keys?.toList()
                ?: result.checkoutConflicts ?: emptyList())
        else -> "The merge of $from stopped: " +
            result.mergeStatus.name.lowercase().replace('_', ' ')
    }

    /**
     * STOPPED returns a message and leaves the rebase in progress so it can be continued. Statuses
     * not listed, such as ABORTED, throw PULL_FAILED (409).
     */
    private fun rebased(result: RebaseResult, from: String): String = when (result.status) {
        RebaseResult.Status.UP_TO_DATE -> "Already up to date with $from"
        RebaseResult.Status.FAST_FORWARD, RebaseResult.Status.OK -> "Rebased onto $from"
        RebaseResult.Status.STOPPED ->
            "Rebasing onto $from stopped at a conflict: resolve it, then Continue rebase"
        RebaseResult.Status.CONFLICTS, RebaseResult.Status.UNCOMMITTED_CHANGES ->
            throw dirty(result.conflicts ?: result.uncommittedChanges ?: emptyList())
        else -> throw VcsException(
            "PULL_FAILED", "The rebase onto $from stopped: " +
                result.status.name.lowercase().replace('_', ' '),
            409,
        )
    }

    /**
     * Paths are shown relative via vcs.relative, dropping those it maps to null. If none map, the
     * raw paths are shown instead.
     */
    private fun dirty(paths: List<String>): VcsException {
        val shown = paths.mapNotNull { vcs.relative(it) }.ifEmpty { paths }
        return VcsException(
            "PULL_DIRTY",
            "Your uncommitted changes to ${shown.joinToString()} would be " +
                "overwritten. Commit or roll them back, then pull.",
            409,
        )
    }

    fun push(): String {
        val target = target() ?: throw VcsException(
            "PUSH_DETACHED", "HEAD is detached or there is no remote: nothing to push.", 409,
        )
        // Pushes the local branch to remoteBranch, which is the same name when no upstream is set
        // yet.
        val spec = RefSpec("refs/heads/${target.branch}:refs/heads/${target.remoteBranch}")
        val results = transport("push") {
            git.push().apply {
                setRemote(target.access?.url ?: target.remote)
                setRefSpecs(spec)
                // never force: a non-fast-forward push is refused
                setForce(false)
                target.access?.let { setCredentialsProvider(provider(it)) }
            }.call()
        }
        // the first ref update the remote did not accept
        val updates = results.flatMap { it.remoteUpdates }
        // Only the first refused update is reported. Non-fast-forward and remote-changed
        // rejections mean the remote moved ahead. Any other status is spelled out along with the
        // remote's message, for example REJECTED_OTHER_REASON as "rejected other reason".
        updates.firstOrNull {
            it.status !in setOf(RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE)
        }?.let { refused ->
            throw when (refused.status) {
                RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD,
                RemoteRefUpdate.Status.REJECTED_REMOTE_CHANGED,
                -> VcsException(
                    "PUSH_REJECTED",
                    "${target.remote}/${target.remoteBranch} has commits this branch " +
                        "does not. Pull first, then push. The app never forces a push.",
                    409,
                )
                else -> VcsException(
                    "PUSH_REFUSED", "The remote refused the push (" +
                        refused.status.name.lowercase().replace('_', ' ') +
                        (refused.message?.let { ": $it" } ?: "") + ").",
                    409,
                )
            }
        }
        // with a one-off url JGit does not update the local tracking ref,
        // so keep it in sync by hand
        if (target.access != null) {
            // The tracking ref is set to the local HEAD, which is the pushed branch because
            // target() requires one checked out. forceUpdate moves it regardless of ancestry. Lock
            // or IO failures are only logged, and the push is still reported as done.
            repository.updateRef("refs/remotes/${target.remote}/${target.remoteBranch}").run {
                setNewObjectId(repository.resolve("HEAD"))
                setRefLogMessage("push", false)
                val result = forceUpdate()
                if (result == RefUpdate.Result.LOCK_FAILURE || result == RefUpdate.Result.IO_FAILURE) {
                    System.err.println("Could not update ${target.remote}/${target.remoteBranch}: $result")
                }
            }
        }
        // The first push records the upstream in config, so later pulls pass the upstreamSet
        // check. save() writes it to disk.
        if (!target.upstreamSet) {
            repository.config.run {
                setString("branch", target.branch, "remote", target.remote)
                setString("branch", target.branch, "merge", "refs/heads/${target.remoteBranch}")
                save()
            }
        }
        return "Pushed to ${target.remote}/${target.remoteBranch}"
    }

    /**
     * Wraps a fetch or push, named by what in messages. Transport errors whose lowercased message
     * mentions auth or permission denied become GIT_AUTH (401); other transport errors become
     * GIT_TRANSPORT (502); any other GitAPIException becomes GIT_FAILED.
     */
    private fun <T> transport(what: String, call: () -> T): T = try {
        call()
    } catch (error: TransportException) {
        val message = error.message.orEmpty().lowercase()
        System.err.println("Git: the $what failed (${error.message})")
        throw if (message.contains("auth") || "not authorized" in message || "permission denied" in message) {
            VcsException(
                "GIT_AUTH",
                "The remote refused the credentials for the $what. Sign in to GitHub " +
                    "in Settings → GitHub, or load your SSH key into ssh-agent.",
                401,
            )
        } else {
            VcsFailures.plain(
                "GIT_TRANSPORT",
                "The $what could not reach the remote. Check the network and the remote's address.",
                error, 502,
            )
        }
    } catch (error: GitAPIException) {
        throw VcsFailures.plain("GIT_FAILED", "The $what did not finish. The log has the details.", error)
    }

    /**
     * Builds a username/password provider from access.
     */
    private fun provider(access: VcsAccess): CredentialsProvider =
        UsernamePasswordCredentialsProvider(access.username, access.password)
}
