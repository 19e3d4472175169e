/*
 * Serves the lecture list view: every media package without its table of contents, a filtered and
 * paged slice of that list, and single packages by ID. The shorter paging overloads fall through
 * to the seven-argument one, with no title, date or tag filters. Incoming request notifications
 * are answered by renaming them and passing the body on unchanged through the inherited reply
 * routing.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.helpers.MediaPackageHelper;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;

@View("Lectures")
public class LectureMediator extends WebMediator {

    @Property public static final String NAME = "LectureMediator";

    public LectureMediator(Object $viewComponent, ServerSideEventsService $eventService) {
        super(NAME, $viewComponent, $eventService);
    }

    @Property
    public List<MediaPackage> getMediaPackages() {
        // The returned list cannot be modified, so a caller that wants to sort it must copy it
        // first.
        MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
        List<MediaPackage> mediaPackages = Lists.newArrayList();
        for(MediaPackage mediaPackage : mediaPackageProxy.getMediaPackages()) {
            mediaPackages.add(new MediaPackage.WithoutTOC(mediaPackage));
        }

        return Collections.unmodifiableList(mediaPackages);
    }

    /**
     * Defaults $showArchived to false, and that alone makes the seven-argument overload run its
     * filter pass.
     */
    @Property public Map<String, Object> getMediaPackages(int $page, int $perPage) { return getMediaPackages($page, $perPage, false); }

    @Property
    public Map<String, Object> getMediaPackages(int $page, int $perPage,
                                                boolean $showArchived) {
        return getMediaPackages($page, $perPage, $showArchived, null, 0, 0, null);
    }

    @Property public Map<String, Object> getMediaPackages(int $page, int $perPage,
                                                          boolean $showArchived, String $filterTitle, long $filterDateBefore,
                                                          long $filterDateAfter, List<String> $filterTags) {

        // The list is copied because the list from getMediaPackages() is unmodifiable and cannot
        // be sorted in place; the sort puts the newest first.
        List<MediaPackage> packageList = Lists.newArrayList(getMediaPackages());
        Collections.sort(packageList, new Comparator<MediaPackage>() {
                    @Override public int compare(MediaPackage $t, MediaPackage $t1) {
                        return $t1.getCreationDate().compareTo($t.getCreationDate());
                    }
                }
        );

        // The filter pass runs when any filter is set or $showArchived is false. Because && binds
        // tighter than ||, the two title checks form one term.
        if($filterTitle != null && !$filterTitle.equals("") || $filterDateBefore != 0
                || $filterDateAfter != 0 || (($filterTags != null) && !$filterTags.isEmpty()) || ! $showArchived) {
            packageList = ImmutableList.copyOf(
                    Iterables.filter(packageList, new Predicate<MediaPackage>() {
                                @Override public boolean apply(MediaPackage $mediaPackage) {
                                    MediaPackageHelper helper = new MediaPackageHelper($mediaPackage);

                                    // $filterDateBefore acts as a lower bound: a package is kept
                                    // only if it was created strictly after it. For example, 1000
                                    // here and 5000 as $filterDateAfter keep packages created
                                    // between those millisecond values, both ends excluded.
                                    if($filterDateBefore != 0 && !$mediaPackage.getCreationDate().after(new Date($filterDateBefore)))
                                        return false;

                                    // $filterDateAfter acts as an upper bound, keeping only
                                    // packages created strictly before it; a value of zero turns
                                    // either bound off.
                                    if($filterDateAfter != 0 && !$mediaPackage.getCreationDate().before(new Date($filterDateAfter)))
                                        return false;

                                    // Case-insensitive substring match on the title; an empty
                                    // title filter matches every package.
                                    if($filterTitle != null && (!$filterTitle.equals("") && !$mediaPackage.getTitle().toLowerCase().contains($filterTitle.toLowerCase())))
                                        return false;

                                    // Every requested tag must be on the package, and a package
                                    // with no tags at all is rejected.
                                    if($filterTags != null && !$filterTags.isEmpty()) {
                                        List<String> tags = helper.getTags();
                                        if(tags.isEmpty()) return false;
                                        for(String tag : $filterTags) {
                                            if(!tags.contains(tag))
                                                return false;
                                        }
                                    }

                                    return true;
                                }
                            }
                    )
            );
        }

        // For example, 25 packages at 10 per page give 3 pages; a requested page 5 is clamped to
        // 2, so start is 20 and finish is 25. An empty list gives 0 pages, page 0 and an empty
        // slice.
        int numberOfPages = (int) Math.ceil((double)packageList.size() / $perPage);
        if ($page > numberOfPages - 1) $page = numberOfPages != 0 ? numberOfPages - 1 : 0;
        if ($page < 0) $page = 0;

        int start = $page * $perPage;
        // finish is capped at the list size, so the last page may be short.
        int finish = start + $perPage < packageList.size() ? start + $perPage : packageList.size();

        // The slice is a view over packageList, and the returned map itself is immutable.
        return ImmutableMap.of(
                "packages", packageList.size() >= finish ? packageList.subList(start, finish) : packageList,
                "total", packageList.size(),
                "pages", numberOfPages
        );
    }

    @Property
    public MediaPackage getMediaPackage(String $id) {
        MediaPackageProxy mediaPackages = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);

        return mediaPackages.getMediaPackage($id);
    }

    private void updateCaptureListing() {
        MediaPackageProxy mediaPackages = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
    }

    @Override
    public void onRegister() {
        getFacade();
    }

    @Override
    public void onRemove() {
        getFacade();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] {
                "REFRESH_LECTURE_LIST_REQUEST",
                "UPDATE_MEDIA_PACKAGE_REQUEST",
                "DELETE_MEDIA_PACKAGE_REQUEST",
                "UPDATE_SEGMENT_REQUEST",
                "DELETE_SEGMENT_REQUEST"

        };
    }

    @Override
    public void handleNotification(INotification $notification) {
        // A refresh request only runs updateCaptureListing; each of the other four requests is
        // answered under its reply name with the original body.
        if($notification.getName().equalsIgnoreCase("REFRESH_LECTURE_LIST_REQUEST")) {
            updateCaptureListing();
        } else if($notification.getName().equalsIgnoreCase("DELETE_MEDIA_PACKAGE_REQUEST")) {
            replyToNotification($notification, "DELETE_MEDIA_PACKAGE", $notification.getBody());
        } else if($notification.getName().equalsIgnoreCase("UPDATE_MEDIA_PACKAGE_REQUEST")) {
            replyToNotification($notification, "UPDATE_MEDIA_PACKAGE", $notification.getBody());
        } else if($notification.getName().equalsIgnoreCase("UPDATE_SEGMENT_REQUEST")) {
            replyToNotification($notification, "UPDATE_VIDEO_SEGMENT", $notification.getBody());
        } else if($notification.getName().equalsIgnoreCase("DELETE_SEGMENT_REQUEST")) {
            replyToNotification($notification, "DELETE_VIDEO_SEGMENT", $notification.getBody());
        }
    }
}
