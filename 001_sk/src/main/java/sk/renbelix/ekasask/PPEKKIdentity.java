package sk.renbelix.ekasask;

import sk.renbelix.chdu.parameter.ChduContext;

import sk.renbelix.chdu.parameter.ChduContext;

public final class PPEKKIdentity {
}
