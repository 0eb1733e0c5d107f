/*
 * Implements PackMapper by hand and is registered as a Spring bean through @Component.
 * toPackElement copies each Pack property onto a new PackElement. It maps addons through
 * toPackElementList, which in turn calls toPackElement for every entry, so nested addons are
 * converted at any depth. A null input returns null at both levels.
 */
package com.zallavia.packs.element;

import com.zallavia.paracloud.element.PackElement;
import com.zallavia.pcbd.domain.Pack;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PackMapperImpl implements PackMapper {

	@Override
	public PackElement toPackElement(Pack pack) {
		if (pack == null) {
			return null;
		}

		PackElement packElement = new PackElement();

		packElement.setSkuName(pack.getSkuName());
		packElement.setSkuCode(pack.getSkuCode());
		packElement.setPackType(pack.getPackType());
		packElement.setMinUserCount(pack.getMinUserCount());
		packElement.setMaxUserCount(pack.getMaxUserCount());
		packElement.setStorageSize(pack.getStorageSize());
		packElement.setCost(pack.getCost());
		packElement.setDescription(pack.getDescription());
		packElement.setPackValidFrom(pack.getPackValidFrom());
		packElement.setPackValidTill(pack.getPackValidTill());
		packElement.setSubscriptionStartDate(pack.getSubscriptionStartDate());
		packElement.setSubscriptionEndDate(pack.getSubscriptionEndDate());
		packElement.setSubscriptionActive(pack.isSubscriptionActive());
		packElement.setSubscriptionId(pack.getSubscriptionId());
		// A pack whose addon list is null gets a null addon list, not an empty one.
		packElement.setAddons(toPackElementList(pack.getAddons()));
		packElement.setId(pack.getId());
		packElement.setCustomerId(pack.getCustomerId());
		packElement.setReferenceNumber(pack.getReferenceNumber());

		return packElement;

	}

	@Override
	public List<PackElement> toPackElementList(List<Pack> packs) {
		if (packs == null) {
			return null;
		}

		// Sized to the input; a null entry maps to a null entry, so indexes match the source list.
		List<PackElement> list = new ArrayList<PackElement>(packs.size());
		for (Pack pack : packs) {
			list.add(toPackElement(pack));
		}

		return list;
	}

}
